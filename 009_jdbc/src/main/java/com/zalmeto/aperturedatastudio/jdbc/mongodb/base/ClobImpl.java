/*
 * Implements java.sql.Clob over a driver-native ClobBase, adding argument checks, locking and
 * stream bookkeeping around each native call. Most public operations take the monitor of the
 * owning connection, or of this object when there is none. They refuse to run once the native clob
 * is gone or the connection fails its state check. On a fatal SQLException they mark the
 * connection invalid and drop the native clob. The native clob may be wrapped in ChunkedClob and
 * UnbufferedClob layers, first at construction and again on the first position call. One reader,
 * one input stream and one writer or output stream are tracked; opening another of a kind closes
 * the previous one, and free closes them all before the native clob.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LengthLimitedReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.UtilDebug;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Class implementation of java.sql.Clob.
 *
 *
 * Implementation class for Clob objects.
 */
public class ClobImpl implements Clob {
    private static String footprint = "$Revision$";

    /**
     * Current native clob, possibly wrapped by wrapNativeClob in ChunkedClob and UnbufferedClob
     * layers. It is set to null by free and by any fatal SQLException, after which every guarded
     * method throws exception 6009.
     */
    private ClobBase nativeClob;

    /**
     * Last input stream handed out by getAsciiStream or getAsciiStreamBuffered; it is closed when
     * a new one is registered, and by free.
     */
    private InputStream activeInputStream;
    /**
     * Last reader handed out by any getCharacterStream variant; it is closed when a new one is
     * registered, and by free.
     */
    private Reader activeReader;
    /**
     * Typed as Object because it holds either the ClobOutputStream from setAsciiStream or the
     * ClobWriter from setCharacterStream; both share this one slot, so opening either closes the
     * other.
     */
    private Object activeOutputStream;
    /**
     * Starts as the constructor's enableAutoFinalize flag; while true, wrapNativeClob skips the
     * UnbufferedClob layer. The first position call clears it and wraps again.
     */
    private boolean needsBuffering;
    BaseConnection connection;
    /**
     * Monitor for all guarded operations: the connection when one is given, so every ClobImpl of
     * one connection shares it, otherwise this object. It is also handed to each ClobOutputStream
     * and ClobWriter.
     */
    Object lock;
    BaseExceptions exceptions;

    /**
     * Constructor for a buffered native Clob.
     *
     */
    public ClobImpl(ClobBase nativeClob, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        // Chains with enableAutoFinalize true, so needsBuffering starts true and the initial
        // wrapNativeClob adds at most the ChunkedClob layer; the connection and lock assignments
        // that follow give the same values the chained constructor already set.
        this(nativeClob, connection, true, exceptions);
        this.connection = connection;

        if (connection != null) {
            this.lock = connection;
        } else {
            this.lock = this;
        }
    }

    /**
     * Constructor for a native Clob.
     *
     */
    public ClobImpl(ClobBase nativeClob, BaseConnection connection, boolean enableAutoFinalize, BaseExceptions exceptions) throws SQLException {
        UtilDebug.check("Must supply a native Clob implementation", nativeClob != null);
        UtilDebug.check("Must supply a BaseExceptions object", exceptions != null);
        this.nativeClob = nativeClob;
        // The enableAutoFinalize flag is stored as needsBuffering; it decides only whether
        // wrapNativeClob may add the UnbufferedClob layer.
        needsBuffering = enableAutoFinalize;
        this.exceptions = exceptions;
        this.connection = connection;

        if (connection != null) {
            this.lock = connection;
        } else {
            this.lock = this;
        }

        this.activeInputStream = null;
        this.activeReader = null;
        this.activeOutputStream = null;
        // Wrapping comes last because wrapNativeClob reads nativeClob, needsBuffering and
        // exceptions, all set above.
        wrapNativeClob();
    }

    /**
     * Returns the innermost native delegate of this Clob.
     *
     */
    public ClobBase getInnermostClob() {
        // Walks getDelegate through nested ClobDelegate layers and returns the first clob that is
        // not a ClobDelegate; an unwrapped clob is returned as is.
        ClobBase innermost = nativeClob;

        while (innermost instanceof ClobDelegate) {
            innermost = ((ClobDelegate) innermost).getDelegate();
        }

        return innermost;
    }

    /**
     * Gets the length of this Clob.
     *
     */
    @Override
    public long length() throws SQLException {
        synchronized (lock) {
            // Guard shared by the guarded methods: no native clob, or a connection whose impl is
            // missing or whose impl state equals 1, raises exception 6009 before any native call.
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            long returnValue = 0;

            try {
                returnValue = nativeClob.getLength();
            } catch (SQLException sqlException) {
                // A fatal error invalidates the connection and drops the native clob, so later
                // calls fail the guard with 6009; this call reports 6150 instead of the original.
                // Non-fatal errors are rethrown unchanged.
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }

            return returnValue;
        }
    }

    /**
     * Gets the substring from this Clob.
     *
     */
    @Override
    public String getSubString(long position, int length) throws SQLException {
        // check position
        if (position <= 0 || length < 0) {
            // Checked before locking: position is 1-based and must be at least 1, while a length
            // of 0 is allowed.
            throw exceptions.createException(6069, new String[] {"Clob.getSubString"});
        }

        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            String returnValue = null;
            // length() takes the same monitor again, which Java permits because monitors are
            // reentrant, and applies its own fatal-error handling.
            long clobLength = length();

            // check index out of bounds
            if (position - 1 > clobLength) {
                throw exceptions.createException(6077);
            }

            // Reads past the end are clamped, not rejected. For a clob of length 10, position 8
            // and length 5 give 7 + 5 = 12, which exceeds 10, so length becomes 3. Position 11
            // passes the check above, since 10 is not above 10, and yields an empty string;
            // position 12 raises 6077.
            if (position - 1 + length > clobLength) {
                length = (int)(clobLength - (position - 1));
            }

            char[] resultStr = new char[length];

            try {
                int returnedLength = nativeClob.readChars(resultStr, 0, position, length);
                // The string uses the count readChars reports, which may be shorter than the
                // buffer.
                returnValue = new String(resultStr, 0, returnedLength);
            } catch (SQLException sqlException) {
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }

            return returnValue;
        }
    }

    /**
     * Gets the characterStream for this Clob.
     *
     */
    @Override
    public Reader getCharacterStream() throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            // The length is read once here and passed to both LengthLimitedReader and
            // LengthTrackingReader.
            long nativeClobLength = nativeClob.getLength();
            Reader returnValue = null;
            ClobReader clobReader = new ClobReader(this, nativeClob, exceptions);

            Reader buffReader = clobReader;

            // The limiting layer is added only for a buffered connection impl and a non-empty
            // clob; an empty clob gets only the tracking wrapper.
            if (connection.impl.isBuffered() && nativeClobLength > 0) {
                buffReader = new LengthLimitedReader(buffReader, nativeClobLength);
            }

            returnValue = new LengthTrackingReader(buffReader, nativeClobLength, connection, exceptions);
            // Registering closes any reader this clob handed out earlier, so only the newest
            // reader stays open.
            setActiveReader(returnValue);

            return returnValue;
        }
    }

    /**
     * Gets the characterStream for this Clob. A buffering flag is
     * passed on to the underlying clob reader.
     *
     */
    public Reader getCharacterStreamBuffered(boolean buffered) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            Reader returnValue = null;
            ClobReader clobReader = new ClobReader(this, nativeClob, exceptions);

            Reader buffReader = clobReader;

            // Unlike getCharacterStream, the limit here is Long.MAX_VALUE, and the clob length is
            // read only if the clob is updatable.
            if (connection.impl.isBuffered()) {
                buffReader = new LengthLimitedReader(buffReader, Long.MAX_VALUE);
            }

            // Set on the innermost ClobReader before the reader is returned, so it applies from
            // the first read.
            clobReader.buffered = buffered;

            // Only an updatable clob gets the LengthTrackingReader; otherwise the caller receives
            // the bare or limited reader.
            if (nativeClob.isUpdatable()) {
                long nativeClobLength = nativeClob.getLength();
                returnValue = new LengthTrackingReader(buffReader, nativeClobLength, connection, exceptions);
            } else {
                returnValue = buffReader;
            }

            setActiveReader(returnValue);

            return returnValue;
        }
    }

    /**
     * Gets the asciiStream for this Clob.
     *
     */
    @Override
    public InputStream getAsciiStream() throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            InputStream returnValue = null;

            long nativeClobLength = nativeClob.getLength();

            // An empty clob gets a fresh empty stream that is not registered, so an ascii stream
            // opened earlier stays open.
            if (nativeClobLength == 0) {
                return new ByteArrayInputStream(new byte[0]);
            }

            ClobInputStream clobInputStream = new ClobInputStream(this, nativeClob, exceptions);

            InputStream buffInputStream = clobInputStream;

            // Buffer size is the smaller of the clob length and 131072: a length of 5000 gives a
            // 5000-byte buffer, while 1000000 gives 131072. The cast to int cannot overflow
            // because the value is at most 131072.
            if (connection.impl.isBuffered()) {
                buffInputStream = new BufferedInputStream(clobInputStream, (int)((nativeClobLength < 131072L) ? nativeClobLength
                                                                                                                : 131072L));
            }

            returnValue = new LengthTrackingInputStream(buffInputStream, nativeClobLength, connection, exceptions);
            // Registering closes any input stream this clob handed out earlier.
            setActiveInputStream(returnValue);

            return returnValue;
        }
    }

    /**
     * Gets the asciiStream for this Clob. A buffering flag is
     * passed on to the underlying clob input stream.
     *
     */
    public InputStream getAsciiStreamBuffered(boolean buffered) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            InputStream returnValue = null;
            long nativeClobLength = nativeClob.getLength();

            if (nativeClobLength == 0) {
                return new ByteArrayInputStream(new byte[0]);
            }

            ClobInputStream clobInputStream = new ClobInputStream(this, nativeClob, exceptions);

            InputStream buffInputStream = clobInputStream;

            if (connection.impl.isBuffered()) {
                buffInputStream = new BufferedInputStream(clobInputStream, (int)((nativeClobLength < 131072L) ? nativeClobLength
                                                                                                                : 131072L));
            }

            // The flag goes to the innermost ClobInputStream, under the BufferedInputStream layer
            // when there is one.
            clobInputStream.buffered = buffered;

            returnValue = new LengthTrackingInputStream(buffInputStream, nativeClobLength, connection, exceptions);
            setActiveInputStream(returnValue);

            return returnValue;
        }
    }

    /**
     * Return position where searchString has been found in the document.
     *
     */
    @Override
    public long position(String searchString, long start) throws SQLException {
        // Checked before locking; start is 1-based.
        if (searchString == null || start <= 0) {
            throw exceptions.createException(6069, new String[] {"Clob.position"});
        }

        // start may equal the length, and only a start past the end raises 6077. This length()
        // call locks on its own, apart from the blocks below.
        if (start > length()) {
            throw exceptions.createException(6077);
        }

        // Wrap the native clob the first time position is called.
        synchronized (lock) {
            // The first position call clears needsBuffering and wraps again, which may add the
            // UnbufferedClob layer for a clob not held in memory; later calls skip this step.
            if (needsBuffering) {
                needsBuffering = false;
                wrapNativeClob();
            }
        }

        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            long returnValue = -1;

            try {
                returnValue = nativeClob.findPosition(searchString, start);
            } catch (SQLException sqlException) {
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }

            return returnValue;
        }
    }

    /**
     * Return position where the content of searchClob has been found in the document.
     *
     */
    @Override
    public long position(Clob searchClob, long start) throws SQLException {
        if (searchClob == null || start <= 0) {
            throw exceptions.createException(6069, new String[] {"Clob.position"});
        }

        if (start > length()) {
            throw exceptions.createException(6077);
        }

        // Wrap the native clob the first time position is called.
        synchronized (lock) {
            if (needsBuffering) {
                needsBuffering = false;
                wrapNativeClob();
            }
        }

        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            // The whole search clob is read as one string, with its length cast to int. Any
            // SQLException from reading it goes through the same fatal-error check as the search
            // itself.
            int searchStringLength = (int)searchClob.length();
            long returnValue = -1;

            try {
                returnValue = nativeClob.findPosition(searchClob.getSubString(1, searchStringLength), start);
            } catch (SQLException sqlException) {
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }

            return returnValue;
        }
    }

    /**
     * Return outputstream set at pos.
     *
     */
    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            // The guard runs before the pos check, so a clob without a native clob reports 6009
            // even for an invalid pos.
            if (pos <= 0) {
                throw exceptions.createException(6069, new String[] {"setAsciiStream"});
            }

            // The stream receives the start position and the shared lock object.
            ClobOutputStream clobOutputStream = new ClobOutputStream(this, nativeClob, pos, lock, exceptions);
            // Output streams and writers share one slot, so this closes any writer or output
            // stream opened earlier on this clob.
            setActiveOutputStream(clobOutputStream);

            return clobOutputStream;
        }
    }

    /**
     * Return characterstream set at pos.
     *
     */
    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            if (pos <= 0) {
                throw exceptions.createException(6069, new String[] {"setCharacterStream"});
            }

            // Registering closes any ascii output stream or writer opened earlier on this clob.
            ClobWriter clobWriter = new ClobWriter(this, nativeClob, pos, lock, exceptions);
            setActiveOutputStream(clobWriter);

            return clobWriter;
        }
    }

    /**
     * Write entire string to Clob at given position.
     *
     */
    @Override
    public int setString(long pos, String str) throws SQLException {
        // Passes the full range, offset 0 and length str.length(), so an empty string returns 0
        // through the len == 0 shortcut.
        return setString(pos, str, 0, str.length());
    }

    /**
     * Write a given range of characters in the string to Clob starting at given position.
     *
     */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            // A zero-length write returns 0 before the argument checks, so even pos 0 is accepted
            // when len is 0.
            if (len == 0) {
                return 0;
            }

            // For "hello", offset 3 with len 2 ends at 5 and passes; len 3 ends at 6 and raises
            // 6069.
            if (pos <= 0 || offset < 0 || (offset + len) > str.length()) {
                throw exceptions.createException(6069, new String[] {"setString"});
            }

            // The whole string is copied to a char array, and offset and len select the range
            // within it.
            char[] newStr = str.toCharArray();

            int returnValue = 0;

            try {
                // Returns the count the native writeChars reports.
                returnValue = nativeClob.writeChars(pos, newStr, offset, len);
            } catch (SQLException sqlException) {
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }

            return returnValue;
        }
    }

    /**
     * Truncates the clob to the specified length.
     *
     */
    @Override
    public void truncate(long len) throws SQLException {
        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            // len may range from 0 up to the current length, so truncating to the current length
            // is allowed; length() reenters the monitor.
            if (len < 0 || len > length()) {
                throw exceptions.createException(6069, new String[] {"truncate"});
            }

            try {
                nativeClob.truncate(len);
            } catch (SQLException sqlException) {
                if (connection.isFatalException(sqlException)) {
                    connection.markInvalid(null);
                    nativeClob = null;
                    throw exceptions.createException(6150);
                }

                throw sqlException;
            }
        }
    }

    /**
     * Close native temp clob.
     *
     */
    private void close() throws SQLException {
        // Close any active streams/readers/outputStreams
        closeInputStream();
        closeReader();
        closeOutputStream();

        // Close the Clob
        if (nativeClob != null) {
            // Streams were closed above while nativeClob was still set. Nulling the field makes
            // every guarded method raise 6009 afterwards, and a second close skips the native
            // close.
            nativeClob.close();
            nativeClob = null;
        }
    }

    /**
     * Return whether internal clob is valid.
     *
     */
    private boolean hasNativeClob() {
        return nativeClob != null;
    }

    /**
     * Wraps the native clob in a chunked clob when it has a maximum size, and in an
     * unbuffered clob when buffering is off and the data is not held in memory.
     *
     */
    private void wrapNativeClob() throws SQLException {
        // The maximum size is cast to int. A positive result wraps the clob in a ChunkedClob of
        // that size; zero or a negative result leaves it as is.
        int maxLength = (int)nativeClob.getMaxSize();

        if (maxLength > 0) {
            nativeClob = new ChunkedClob(maxLength, nativeClob, exceptions);
        }

        // Applied after chunking, so the UnbufferedClob wraps the ChunkedClob when both apply.
        if (needsBuffering == false && nativeClob.isInMemory() == false) {
            nativeClob = new UnbufferedClob(nativeClob, exceptions);
        }
    }

    /**
     * Remember the active reader, and close the last reader if one is active.
     *
     */
    private void setActiveReader(Reader activeReader) {
        // The previous reader is closed even if its caller still holds it.
        closeReader();
        this.activeReader = activeReader;
    }

    /**
     * Remember the active inputstream, and close the last inputstream if one is active.
     *
     */
    private void setActiveInputStream(InputStream activeInputStream) {
        closeInputStream();
        this.activeInputStream = activeInputStream;
    }

    /**
     * close active inputstream if any.
     *
     */
    private void closeInputStream() {
        // An IOException from close is swallowed and the field is cleared regardless, so the slot
        // is empty before the next registration.
        if (activeInputStream != null) {
            try {
                activeInputStream.close();
            } catch (IOException ignore) {
                // XXX ignore really?
            }

            activeInputStream = null;
        }
    }

    /**
     * close active reader if any.
     *
     */
    private void closeReader() {
        if (activeReader != null) {
            try {
                activeReader.close();
            } catch (IOException ignore) {
                // XXX Ignore really?
            }

            activeReader = null;
        }
    }

    /**
     * Remember the active outputstream, and close the last outputstream if one is active.
     *
     */
    private void setActiveOutputStream(Object activeOutputStream) {
        // Closing before storing keeps at most one writer or output stream open per clob.
        closeOutputStream();
        this.activeOutputStream = activeOutputStream;
    }

    /**
     * close active outputstream if any.
     *
     */
    private void closeOutputStream() {
        if (activeOutputStream != null) {
            try {
                // The slot is Object because it may hold an OutputStream or a Writer; any other
                // type reaches UtilDebug.check with false.
                if (activeOutputStream instanceof OutputStream) {
                    ((OutputStream)activeOutputStream).close();
                } else if (activeOutputStream instanceof Writer) {
                    ((Writer)activeOutputStream).close();
                } else {
                    UtilDebug.check("Invalid lastOutputStream object", false);
                }
            } catch (IOException ignore) {
            	// XXX Ignore really?
            }

            activeOutputStream = null;
        }
    }

    /**
     * Disposes of the Clob object and frees the resources it was holding.
     *
     */
    @Override
    public void free() throws SQLException {
        // Delegates to close, which closes the tracked streams and then the native clob.
        close();
    }

    /**
     * Returns the Clob substring as a reader.
     *
     */
    @Override
    public Reader getCharacterStream(long pos, long len) throws SQLException {
        if (pos <= 0 || len < 0) {
            throw exceptions.createException(6069, new String[] {"Clob.getCharacterStream"});
        }

        synchronized (lock) {
            if (nativeClob == null || (connection != null && (connection.impl == null || connection.impl.state == 1))) {
                throw exceptions.createException(6009);
            }

            Reader returnValue = null;
            long nativeClobLength = nativeClob.getLength();

            // check index out of bounds
            if ((pos - 1) > nativeClobLength) {
                throw exceptions.createException(6077);
            }

            // Unlike getSubString, a range past the end is rejected rather than clamped. With
            // length 10, pos 4 and len 7 end at 10 and pass, while len 8 ends at 11 and raises
            // 6069; pos 12 raises 6077 above.
            if (((pos - 1) + len) > nativeClobLength) {
                throw exceptions.createException(6069, new String[] {"Clob.getCharacterStream"});
            }

            // create reader for len chars starting at pos (1-based)
            ClobReader clobReader = new ClobReader(this, nativeClob, pos, len, exceptions);
            Reader buffReader = clobReader;

            if (connection.impl.isBuffered()) {
                // When buffered, the limit is len itself, the same count the reader was created
                // for.
                buffReader = new LengthLimitedReader(buffReader, len);
            }

            returnValue = new LengthTrackingReader(buffReader, len, connection, exceptions);

            setActiveReader(returnValue);

            return returnValue;
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.UtilDebug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * The java.sql.Clob of the driver, over the storage of a BaseClob. Positions are 1-based. All
 * Clobs of one connection lock on the connection; a Clob without one locks on itself. Once freed,
 * or once its connection is closed, every call fails with error 6009.
 */
public class ClobImpl implements Clob {

    private BaseClob nativeClob;
    private final BaseConnection connection;
    private final Object lock;
    private final BaseExceptions exceptions;

    public ClobImpl(BaseClob nativeClob, BaseConnection connection, BaseExceptions exceptions) throws SQLException {
        UtilDebug.assertTrue("Must supply a native Clob implementation", nativeClob != null);
        UtilDebug.assertTrue("Must supply a BaseExceptions object", exceptions != null);
        this.nativeClob = nativeClob;
        this.connection = connection;
        this.exceptions = exceptions;
        this.lock = connection != null ? connection : this;
    }

    private void checkOpen() throws SQLException {
        if (nativeClob == null || (connection != null && connection.isClosed())) {
            throw exceptions.createException(6009);
        }
    }

    @Override
    public long length() throws SQLException {
        synchronized (lock) {
            checkOpen();
            return nativeClob.getLength();
        }
    }

    /** Reads past the end are cut short: with 10 characters, position 8 and length 5 give 3. */
    @Override
    public String getSubString(long position, int length) throws SQLException {
        if (position <= 0 || length < 0) {
            throw exceptions.createExceptionWithParams(6069, new String[] {"Clob.getSubString"});
        }
        synchronized (lock) {
            checkOpen();
            long clobLength = nativeClob.getLength();
            if (position - 1 > clobLength) {
                throw exceptions.createException(6077);
            }
            if (position - 1 + length > clobLength) {
                length = (int) (clobLength - (position - 1));
            }
            char[] chars = new char[length];
            int read = nativeClob.getChars(chars, 0, position, length);
            return new String(chars, 0, read);
        }
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        synchronized (lock) {
            checkOpen();
            return new ClobReader(this, nativeClob, exceptions);
        }
    }

    @Override
    public Reader getCharacterStream(long position, long length) throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (position <= 0 || length < 0 || position - 1 + length > nativeClob.getLength()) {
                throw exceptions.createExceptionWithParams(6069, new String[] {"Clob.getCharacterStream"});
            }
            return new ClobReader(this, nativeClob, position, length, exceptions);
        }
    }

    /** One byte per character. */
    @Override
    public InputStream getAsciiStream() throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (nativeClob.getLength() == 0) {
                return new ByteArrayInputStream(new byte[0]);
            }
            return new ClobInputStream(this, nativeClob, exceptions);
        }
    }

    /** The 1-based position of searchString at or after start, -1 when it does not occur. */
    @Override
    public long position(String searchString, long start) throws SQLException {
        if (searchString == null || start <= 0) {
            throw exceptions.createExceptionWithParams(6069, new String[] {"Clob.position"});
        }
        synchronized (lock) {
            checkOpen();
            long clobLength = nativeClob.getLength();
            if (start > clobLength) {
                throw exceptions.createException(6077);
            }
            int count = (int) (clobLength - (start - 1));
            char[] chars = new char[count];
            int read = nativeClob.getChars(chars, 0, start, count);
            int index = new String(chars, 0, read).indexOf(searchString);
            return index < 0 ? -1 : start + index;
        }
    }

    @Override
    public long position(Clob searchClob, long start) throws SQLException {
        if (searchClob == null) {
            throw exceptions.createExceptionWithParams(6069, new String[] {"Clob.position"});
        }
        return position(searchClob.getSubString(1, (int) searchClob.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (len == 0) {
                return 0;
            }
            if (pos <= 0 || offset < 0 || offset + len > str.length()) {
                throw exceptions.createExceptionWithParams(6069, new String[] {"setString"});
            }
            return nativeClob.setChars(pos, str.toCharArray(), offset, len);
        }
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (pos <= 0) {
                throw exceptions.createExceptionWithParams(6069, new String[] {"setAsciiStream"});
            }
            return new ClobOutputStream(this, nativeClob, pos, lock, exceptions);
        }
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (pos <= 0) {
                throw exceptions.createExceptionWithParams(6069, new String[] {"setCharacterStream"});
            }
            return new ClobWriter(this, nativeClob, pos, lock, exceptions);
        }
    }

    @Override
    public void truncate(long len) throws SQLException {
        synchronized (lock) {
            checkOpen();
            if (len < 0 || len > nativeClob.getLength()) {
                throw exceptions.createExceptionWithParams(6069, new String[] {"truncate"});
            }
            nativeClob.truncate(len);
        }
    }

    /** Releases the storage; a second call does nothing. */
    @Override
    public void free() throws SQLException {
        synchronized (lock) {
            if (nativeClob != null) {
                BaseClob clob = nativeClob;
                nativeClob = null;
                clob.close();
            }
        }
    }
}

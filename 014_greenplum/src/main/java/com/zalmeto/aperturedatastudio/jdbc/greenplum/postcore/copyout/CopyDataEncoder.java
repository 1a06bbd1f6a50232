package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CopyDataSink;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copy.CopyConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

/**
 * An implementation of the CopyDataSink interface that writes data to an
 * in-memory buffer, compresses it if required.
 */

public class CopyDataEncoder implements CopyDataSink {
    /**
     * The in-memory buffer we write to.
     */
    private ByteArrayOutputStream buffer;
    /**
     * The stream we write to; wraps buffer or a gzip filter around buffer.
     */
    private OutputStream output;
    /**
     * Connection exceptions
     */
    private final BaseExceptions exceptions;

    /**
     * Encoding scratch buffer.
     */
    private byte[] scratch;

    /**
     * Creates the in-memory buffer we'll be writing to, and
     * wrap it in a filter if necessary to compress our stream.
     *
     * @param connection a connection to the server
     * @param compressed true to compress the stream using gzip
     * @throws SQLException if IO error occurs
     */
    public CopyDataEncoder(BaseConnection connection, boolean compressed) throws SQLException {
        buffer = new ByteArrayOutputStream();
        if (compressed) {
            try {
                // Creating the gzip stream already writes its header, which can fail.
                output = new GZIPOutputStream(buffer);
            } catch (IOException e) {
                throw toSqlException(e);
            }
        } else {
            output = buffer;
        }
        scratch = null;
        exceptions = connection.exceptions;
    }

    /**
     * Closes the filter stream if in use, and returns the byte array
     * we built.
     *
     * @return the total saved in the buffer
     * @throws SQLException if IO error occurs
     */
    public byte[] array() throws SQLException {
        // Closing the gzip stream writes its trailer; without it the compressed data is
        // incomplete.
        if (output != buffer) {
            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                throw toSqlException(e);
            }
        }
        byte[] result = buffer.toByteArray();
        // After this the encoder is spent: any later write fails on the null output.
        buffer = null;
        output = null;
        return result;
    }

    /**
     * Writes a byte to the stream we're building.
     *
     * @param b byte to write to the stream
     * @throws SQLException if IO error occurs
     */
    @Override
    public void writeByte(byte b) throws SQLException {
        try {
            output.write(b);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Writes a buffer of bytes to the stream we're building.
     *
     *
     * @param buffer Buffer to copy data from
     * @param offset offset in buffer to get data from
     * @param length length of the data to get
     * @throws SQLException on IO exception
     */
    @Override
    public void writeBytes(byte[] buffer, int offset, int length) throws SQLException {
        // Zero or negative lengths write nothing.
        if (length <= 0) {
            return;
        }
        try {
            output.write(buffer, offset, length);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Writes a single escape byte to the stream we're building.
     *
     * @param c byte to write to the stream
     * @throws SQLException if IO error occurs
     */
    @Override
    public void writeEscapeByte(byte c) throws SQLException {
        // Written raw, without the doubling that encodeChar applies to 127.
        ensureScratch(1);
        scratch[0] = c;
        try {
            output.write(scratch, 0, 1);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Writes bytes as a hex sequence (\x followed by two hex digits per byte) to the stream we're building.
     *
     * @param b bytes to write as a hex sequence
     * @throws SQLException if IO error occurs
     */
    @Override
    public void writeHex(byte[] b) throws SQLException {
        if (b.length == 0) {
            return;
        }
        // Needs 2 + 2n bytes: 3 input bytes become "\x" plus 6 digits, 8 bytes in all.
        ensureScratch(2 + b.length * 2);
        int bytePos = 0;
        scratch[bytePos++] = (byte) '\\';
        scratch[bytePos++] = (byte) 'x';
        for (int i = 0; i < b.length; i++) {
            // The mask undoes sign extension, so byte -1 gives "ff".
            scratch[bytePos++] = CopyConstants.HEX_DIGITS[(b[i] >> 4) & 0xf];
            scratch[bytePos++] = CopyConstants.HEX_DIGITS[b[i] & 0xf];
        }
        try {
            output.write(scratch, 0, bytePos);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Writes ASCII data to the stream we're building.
     *
     * @param s String to write (in ASCII)
     * @throws SQLException if IO error occurs
     */
    @Override
    public void writeAscii(String s) throws SQLException {
        int l = s.length();
        if (l == 0) {
            return;
        }
        ensureScratch(l);
        for (int i = 0; i < l; i++) {
            // Only the low 8 bits of each char are kept.
            scratch[i] = (byte) s.charAt(i);
        }
        try {
            output.write(scratch, 0, l);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    /**
     * Writes UTF-8 data to the stream we're building.
     *
     * @param s String to write (in UTF-8)
     * @throws SQLException if IO error occurs
     */
    @Override
    public void writeUtf8(String s) throws SQLException {
        int l = s.length();
        // Strings over 100 chars, or containing 127, 31, 1, '\n' or '\r', are wrapped in a 127
        // byte on each side.
        boolean control = l > 100; // Force quoting for large strings.
        for (int i = 0; !control && i < l; i++) {
            char c = s.charAt(i);
            control = c == 127 || c == 31 || c == 1 || c == '\n' || c == '\r';
        }
        // Upper bound: one char takes at most 3 bytes, a surrogate pair 4, and 127 two; plus 2 for
        // the wrappers. Ten chars need at most 42 bytes.
        ensureScratch(l * 4 + (control ? 2 : 0));
        int sbin = 0;
        if (control) {
            scratch[sbin++] = (byte) 127;
        }
        for (int i = 0; i < l; i++) {
            int c = s.charAt(i);
            // A high surrogate without a following low surrogate, or a lone low surrogate, is
            // encoded as a 3-byte sequence of its own value.
            if (c >= 0xD800 && c <= 0xDBFF && i + 1 < l) {
                int d = s.charAt(i + 1);
                if (d >= 0xDC00 && d <= 0xDFFF) {
                    // Surrogate pair.
                    c = (((c - 0xD800) << 10) | (d - 0xDC00)) + 0x10000;
                    i++;
                }
            }
            sbin = encodeChar(c, sbin);
        }
        if (control) {
            scratch[sbin++] = (byte) 127;
        }
        try {
            output.write(scratch, 0, sbin);
        } catch (IOException e) {
            throw toSqlException(e);
        }
    }

    @Override
    public void writeStream(Reader data) throws SQLException, IOException {
        // Read in 8000-char chunks. An empty reader writes nothing; otherwise the whole stream is
        // wrapped in one pair of 127 bytes whatever its content.
        char[] chars = new char[8000];
        int l = data.read(chars);
        if (l < 1) {
            return;
        }
        writeByte((byte) 127);
        int carry = 0;
        while (l > 0) {
            l += carry;
            carry = 0;
            ensureScratch(l * 4);
            int sbin = 0;
            for (int i = 0; i < l; i++) {
                int c = chars[i];
                if (c >= 0xD800 && c <= 0xDBFF && i + 1 == l) {
                    // Hold a trailing high surrogate back so it can pair with the next chunk.
                    chars[0] = chars[i];
                    carry = 1;
                    break;
                }
                if (c >= 0xD800 && c <= 0xDBFF && i + 1 < l) {
                    int d = chars[i + 1];
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        // Surrogate pair.
                        c = (((c - 0xD800) << 10) | (d - 0xDC00)) + 0x10000;
                        i++;
                    }
                }
                sbin = encodeChar(c, sbin);
            }
            try {
                output.write(scratch, 0, sbin);
            } catch (IOException e) {
                throw toSqlException(e);
            }
            l = data.read(chars, carry, chars.length - carry);
        }
        if (carry > 0) {
            ensureScratch(3);
            try {
                output.write(scratch, 0, encodeChar(chars[0], 0));
            } catch (IOException e) {
                throw toSqlException(e);
            }
        }
        writeByte((byte) 127);
    }

    /**
     * The scratch array only grows and is reused; bytes past the written length are stale.
     */
    private void ensureScratch(int size) {
        if (scratch == null || scratch.length < size) {
            scratch = new byte[size];
        }
    }

    private int encodeChar(int c, int sbpos) {
        if (c < 127) {
            scratch[sbpos++] = (byte) c;
        } else if (c == 127) {
            scratch[sbpos++] = (byte) c;
            scratch[sbpos++] = (byte) c;
        } else if (c <= 0x7ff) {
            scratch[sbpos++] = (byte) (0xc0 | ((c >> 6) & 0x3f));
            scratch[sbpos++] = (byte) (0x80 | (c & 0x3f));
        } else if (c <= 0xffff) {
            // U+20AC encodes as E2 82 AC.
            scratch[sbpos++] = (byte) (0xe0 | ((c >> 12) & 0x1f));
            scratch[sbpos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            scratch[sbpos++] = (byte) (0x80 | ((c) & 0x3f));
        } else {
            scratch[sbpos++] = (byte) (0xf0 | ((c >> 18) & 0x7));
            scratch[sbpos++] = (byte) (0x80 | ((c >> 12) & 0x3f));
            scratch[sbpos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            scratch[sbpos++] = (byte) (0x80 | (c & 0x3f));
        }
        return sbpos;
    }

    private SQLException toSqlException(IOException e) {
        return exceptions.createDetailedException(7016, new String[]{e.getMessage()}, "HY000", 0, e);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Writes values in the binary form DataReader reads back: numbers big-endian, characters as UTF-16
 * units, and a stream as chunks of an int length and that many bytes or chars, ended by a chunk of
 * length 0. A failed write is an SQLException.
 */
public class DataWriter {

    private static final int CHUNK = 8192;

    private final DataOutputStream out;

    public DataWriter(OutputStream out) {
        this.out = out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
    }

    private static SQLException failed(IOException e) {
        return new SQLException(e.getMessage(), "HY000", e);
    }

    public void writeBoolean(boolean v) throws SQLException {
        try {
            out.writeBoolean(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeByte(byte v) throws SQLException {
        try {
            out.writeByte(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeShort(short v) throws SQLException {
        try {
            out.writeShort(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeInt(int v) throws SQLException {
        try {
            out.writeInt(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeLong(long v) throws SQLException {
        try {
            out.writeLong(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeFloat(float v) throws SQLException {
        try {
            out.writeFloat(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeDouble(double v) throws SQLException {
        try {
            out.writeDouble(v);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeBytes(byte[] b, int offset, int length) throws SQLException {
        try {
            out.write(b, offset, length);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void writeChars(char[] c, int offset, int length) throws SQLException {
        try {
            for (int i = offset; i < offset + length; i++) {
                out.writeChar(c[i]);
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** Copies the stream to its end in chunks; closeAfter closes it when done. */
    public void writeBinaryStream(InputStream in, boolean closeAfter) throws SQLException {
        byte[] buffer = new byte[CHUNK];
        try {
            try {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (n > 0) {
                        out.writeInt(n);
                        out.write(buffer, 0, n);
                    }
                }
                out.writeInt(0);
            } finally {
                if (closeAfter) {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    /** Copies the reader to its end in chunks of chars. */
    public void writeCharacterStream(Reader in) throws SQLException {
        char[] buffer = new char[CHUNK];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (n > 0) {
                    out.writeInt(n);
                    for (int i = 0; i < n; i++) {
                        out.writeChar(buffer[i]);
                    }
                }
            }
            out.writeInt(0);
        } catch (IOException e) {
            throw failed(e);
        }
    }
}

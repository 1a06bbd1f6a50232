package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Reads values written by DataWriter, in the order they were written. A stream value is read in
 * full, so the values after it can be read at once. A failed or short read is an SQLException.
 */
public class DataReader {

    private final DataInputStream in;

    public DataReader(InputStream in) {
        this.in = in instanceof DataInputStream ? (DataInputStream) in : new DataInputStream(in);
    }

    private static SQLException failed(IOException e) {
        return new SQLException(e.getMessage(), "HY000", e);
    }

    public boolean readBoolean() throws SQLException {
        try {
            return in.readBoolean();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public byte readByte() throws SQLException {
        try {
            return in.readByte();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public short readShort() throws SQLException {
        try {
            return in.readShort();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public int readInt() throws SQLException {
        try {
            return in.readInt();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public long readLong() throws SQLException {
        try {
            return in.readLong();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public float readFloat() throws SQLException {
        try {
            return in.readFloat();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public double readDouble() throws SQLException {
        try {
            return in.readDouble();
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void readBytes(byte[] b, int offset, int length) throws SQLException {
        try {
            in.readFully(b, offset, length);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void readChars(char[] c, int offset, int length) throws SQLException {
        try {
            for (int i = offset; i < offset + length; i++) {
                c[i] = in.readChar();
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public InputStream readBinaryStream() throws SQLException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int n;
            while ((n = in.readInt()) > 0) {
                byte[] chunk = new byte[n];
                in.readFully(chunk);
                bytes.write(chunk);
            }
            return new ByteArrayInputStream(bytes.toByteArray());
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public Reader readCharacterStream() throws SQLException {
        try {
            CharArrayWriter chars = new CharArrayWriter();
            int n;
            while ((n = in.readInt()) > 0) {
                for (int i = 0; i < n; i++) {
                    chars.write(in.readChar());
                }
            }
            return new CharArrayReader(chars.toCharArray());
        } catch (IOException e) {
            throw failed(e);
        }
    }
}

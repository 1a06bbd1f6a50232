package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A bound stream or text value with the driver's stream type code (10 for a String), read as bytes
 * or chars. A length of -1 reads the whole value.
 */
public class ColumnStreamValue {
    private final Object value;
    private final int type;
    public String encoding;

    public ColumnStreamValue(Object value, int type, String encoding) {
        this.value = value;
        this.type = type;
        this.encoding = encoding;
    }

    public int getType() {
        return type;
    }

    public Object getObject() {
        return value;
    }

    public InputStream getInputStream(int length, Connection connection, BaseExceptions exceptions) throws SQLException {
        if (value instanceof InputStream)
            return (InputStream) value;
        if (value instanceof byte[])
            return new ByteArrayInputStream((byte[]) value);
        return new ByteArrayInputStream(DataValue.encodeString(getString(length, exceptions), encoding, exceptions));
    }

    public Reader getReader(int length, Connection connection, BaseExceptions exceptions) throws SQLException {
        if (value instanceof Reader)
            return (Reader) value;
        if (value instanceof InputStream) {
            try {
                return new InputStreamReader((InputStream) value, encoding);
            } catch (UnsupportedEncodingException e) {
                throw exceptions.wrap(e);
            }
        }
        return new StringReader(getString(length, exceptions));
    }

    public String getString(int length, BaseExceptions exceptions) throws SQLException {
        if (value instanceof String)
            return (String) value;
        if (value instanceof byte[])
            return new String((byte[]) value, java.nio.charset.Charset.forName(encoding));
        if (!(value instanceof Reader) && !(value instanceof InputStream))
            return String.valueOf(value);
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try (Reader r = getReader(length, null, exceptions)) {
            for (int n; (n = r.read(buf)) > 0;)
                sb.append(buf, 0, n);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
        return sb.toString();
    }
}

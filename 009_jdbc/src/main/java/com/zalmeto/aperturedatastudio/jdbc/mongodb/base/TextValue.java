package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/** Character data given as a stream (setCharacterStream); read once, then kept as text. */
public class TextValue extends DataValue {
    private Reader reader;
    private long length;
    private String text;

    public TextValue(Reader reader, long length) {
        sqlType = TEXT;
        this.reader = reader;
        this.length = length;
        isNull = reader == null;
    }

    /**
     * The text, at most maxLength characters (all for -1); with close the stream is closed once
     * it has been read.
     */
    public String getString(int maxLength, BaseExceptions exceptions, boolean close) throws SQLException {
        if (isNull) return null;
        if (text == null) {
            try {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                long left = length < 0 ? Long.MAX_VALUE : length;
                for (int n; left > 0 && (n = reader.read(buf, 0, (int) Math.min(buf.length, left))) > 0; left -= n) sb.append(buf, 0, n);
                text = sb.toString();
                if (close) reader.close();
            } catch (IOException e) {
                throw exceptions.wrapIOException(e);
            }
        }
        return maxLength >= 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getString(maxLength, exceptions, true);
    }

    @Override
    public Object getObject() throws SQLException {
        return getString(-1, connection == null ? null : connection.getExceptions(), true);
    }

    @Override
    public void setValue(Object value) {
        reader = value == null ? null : new java.io.StringReader(value.toString());
        text = null;
        length = -1;
        isNull = value == null;
    }

    @Override
    public DataValue copyValue() throws SQLException {
        ObjectValue copy = new ObjectValue(STRING, getObject());
        copy.connection = connection;
        return copy;
    }
}

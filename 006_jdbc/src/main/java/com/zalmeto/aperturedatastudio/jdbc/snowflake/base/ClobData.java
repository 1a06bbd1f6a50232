package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A character large object given as a parameter: a Clob, a Reader or text, read when its text is
 * asked for.
 */
public class ClobData extends AbstractObjectValue {

    public static final int TYPE_CLOB = 18;

    public ClobData(Object content) throws SQLException {
        type = TYPE_CLOB;
        setObject(TYPE_CLOB, content);
    }

    /**
     * The text, cut to maxLength characters unless that is -1; with keep the text read from a
     * Reader replaces it, so it can be read again.
     */
    public String getString(int maxLength, BaseExceptions exceptions, Boolean keep) throws SQLException {
        if (isNull) {
            return null;
        }
        String text;
        try {
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                text = clob.getSubString(1, (int) Math.min(Integer.MAX_VALUE, clob.length()));
            } else if (value instanceof Reader) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                for (int n; (n = ((Reader) value).read(buf)) > 0; ) {
                    sb.append(buf, 0, n);
                }
                text = sb.toString();
                if (Boolean.TRUE.equals(keep)) {
                    value = text;
                }
            } else {
                text = value.toString();
            }
        } catch (IOException e) {
            throw exceptions.wrapException(e);
        }
        return maxLength >= 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public String getString(int maxLength, BaseExceptions exceptions) throws SQLException {
        return getString(maxLength, exceptions, Boolean.TRUE);
    }
}

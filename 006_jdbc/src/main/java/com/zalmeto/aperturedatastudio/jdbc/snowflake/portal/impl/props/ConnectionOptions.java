package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The values of a connection's properties by name; names match ignoring case. A value is kept as
 * given (String, char[] for a secret, Boolean, Integer, Long or Double; other numbers as Double)
 * and each getter converts it to the type asked for; an unset property reads as null. Setting null
 * unsets the property. The setters declare PropertyError, the failure of a value that its
 * property's definition rejects; these values are checked against no definition.
 */
public class ConnectionOptions {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public synchronized void setValue(String name, Object value) throws PropertyError {
        if (value == null) {
            values.remove(name);
        } else if (value instanceof String || value instanceof char[] || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Double) {
            values.put(name, value);
        } else if (value instanceof Number) {
            values.put(name, Double.valueOf(((Number) value).doubleValue()));
        } else {
            throw new IllegalArgumentException("A value of property " + name + " cannot be a " + value.getClass().getName());
        }
    }

    /** Sets the property to the text value, as given in a connection string. */
    public void setOption(String name, String value) throws PropertyError {
        setValue(name, value);
    }

    public void setString(String name, String value) throws PropertyError {
        setValue(name, value);
    }

    public synchronized void delete(String name) {
        values.remove(name);
    }

    private synchronized Object get(String name) {
        return values.get(name);
    }

    public boolean isNull(String name) {
        return get(name) == null;
    }

    /** Unset, or set to text or characters of length 0. */
    public boolean isEmpty(String name) {
        Object v = get(name);
        return v == null || (v instanceof String && ((String) v).isEmpty()) || (v instanceof char[] && ((char[]) v).length == 0);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof char[] ? new String((char[]) v) : v.toString();
    }

    /** The value as characters; a copy, so the caller may clear it. */
    public char[] getChars(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof char[] ? Arrays.copyOf((char[]) v, ((char[]) v).length) : getString(name).toCharArray();
    }

    public Integer getInteger(String name) {
        Number n = getNumber(name);
        return n == null ? null : (n instanceof Integer ? (Integer) n : Integer.valueOf(n.intValue()));
    }

    public Long getLong(String name) {
        Number n = getNumber(name);
        return n == null ? null : (n instanceof Long ? (Long) n : Long.valueOf(n.longValue()));
    }

    public Double getDouble(String name) {
        Number n = getNumber(name);
        return n == null ? null : (n instanceof Double ? (Double) n : Double.valueOf(n.doubleValue()));
    }

    /**
     * A number as stored, a Boolean as 1 or 0, text parsed as a whole or decimal number; null when
     * unset or when the text is no number.
     */
    private Number getNumber(String name) {
        Object v = get(name);
        if (v == null || v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0);
        }
        String text = getString(name).trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /**
     * A Boolean as stored; a number is true when not 0; text by the spellings of BooleanStrings
     * (null for other text).
     */
    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return Boolean.valueOf(((Number) v).doubleValue() != 0);
        }
        return BooleanStrings.toBoolean(getString(name));
    }

    /** The set values as text, secrets included, e.g. to hand on to another driver. */
    public synchronized Properties getProperties() {
        Properties p = new Properties();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            p.setProperty(e.getKey(), v instanceof char[] ? new String((char[]) v) : v.toString());
        }
        return p;
    }
}

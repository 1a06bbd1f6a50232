package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The values of a connection's properties by name; names match ignoring case. A value is kept as
 * given (String, char[] for a secret, Boolean, Integer, Long or Double; other numbers as Double)
 * and each getter converts it to the type asked for; an unset property reads as null (false, 0 for
 * the primitive getters). Setting null unsets the property; a value of another type is a
 * PropertyTypeException (code 9916, value out of range). The flags record whether the options
 * were changed, validated and whether the configuration must be rewritten or refreshed.
 */
public class ConnectionOptions implements com.ddtek.portal.api.PropertiesAPI {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private boolean modified;
    private boolean validated;
    private boolean configChanged;
    private boolean refreshRequested;
    private PropertyLoader template;
    private com.ddtek.portal.api.FactoryAPI factory;

    /** The driver these options were made for (its FactoryAPI); null for options made without one. */
    public com.ddtek.portal.api.FactoryAPI getConnectionInfo() {
        return factory;
    }

    void setFactory(com.ddtek.portal.api.FactoryAPI factory) {
        this.factory = factory;
    }

    /** The option as text, else what fallback (may be null) answers for the name. */
    public String resolveOption(String name, java.util.function.Function<String, String> fallback) {
        String value = getString(name);
        return value != null || fallback == null ? value : fallback.apply(name);
    }

    /**
     * The first pattern whose {name} placeholders all resolve (resolveOption), with them replaced;
     * null when none does.
     */
    public String resolvePattern(String[] patterns, java.util.function.Function<String, String> fallback) {
        for (String pattern : patterns) {
            StringBuilder sb = new StringBuilder();
            int i = 0;
            boolean complete = true;
            while (complete && i < pattern.length()) {
                int open = pattern.indexOf('{', i);
                int close = open < 0 ? -1 : pattern.indexOf('}', open);
                if (close < 0) {
                    sb.append(pattern, i, pattern.length());
                    break;
                }
                String value = resolveOption(pattern.substring(open + 1, close), fallback);
                complete = value != null;
                sb.append(pattern, i, open).append(value);
                i = close + 1;
            }
            if (complete) return sb.toString();
        }
        return null;
    }

    /** The definitions these options were made from; null for options made without any. */
    public PropertyLoader getTemplate() {
        return template;
    }

    void setTemplate(PropertyLoader template) {
        this.template = template;
    }

    /** Takes over every value set in other. */
    synchronized void putAll(ConnectionOptions other) {
        values.putAll(other.values);
    }

    public synchronized void remove(String name) {
        if (values.remove(name) != null) {
            modified = true;
        }
    }

    /**
     * The SHA-256 digest, in hex, of the upper-cased user name (option "User"); null without a user.
     * It tells the users of a shared configuration apart without keeping their names.
     */
    public String getUserHash() {
        String user = getString("User");
        if (user == null || user.isEmpty()) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(user.toUpperCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setValue(String name, Object value) throws PropertyTypeException {
        if (value == null) {
            values.remove(name);
        } else if (value instanceof String || value instanceof char[] || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Double) {
            values.put(name, value);
        } else if (value instanceof Number) {
            values.put(name, Double.valueOf(((Number) value).doubleValue()));
        } else {
            throw new PropertyTypeException(9916, new Object[] {name, value}, null);
        }
        modified = true;
    }

    public synchronized void set(String name, String value) throws PropertyTypeException {
        if (value == null) {
            values.remove(name);
        } else {
            values.put(name, value);
        }
        modified = true;
    }

    public synchronized void set(String name, int value) throws PropertyTypeException {
        values.put(name, Integer.valueOf(value));
        modified = true;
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

    /** Every set value as text, by its name as set (for settings read from plain Properties). */
    public synchronized java.util.Properties getProperties() {
        java.util.Properties properties = new java.util.Properties();
        for (String name : values.keySet()) {
            properties.setProperty(name, getString(name));
        }
        return properties;
    }

    /** The value as given, as text: the option as it was set. */
    public String getRawOption(String name) {
        return getString(name);
    }

    /** The value as characters; a copy, so the caller may clear it. */
    public char[] getChars(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof char[] ? Arrays.copyOf((char[]) v, ((char[]) v).length) : getString(name).toCharArray();
    }

    public char[] getCharsOption(String name) {
        return getChars(name);
    }

    public char[] getCharArray(String name) {
        return getChars(name);
    }

    /** Sets the property to the text value, as given in a connection string. */
    public synchronized void setString(String name, String value) throws PropertyTypeException {
        set(name, value);
    }

    /** The database the connection names (DatabaseName). */
    public String getSchemaName() {
        return getString("DatabaseName");
    }

    /**
     * A value of the form "key=value;key=value" as a map in the given order; null when unset. A
     * part without '=' maps to the empty text.
     */
    public Map<String, String> getMap(String name) {
        String text = getString(name);
        if (text == null) {
            return null;
        }
        Map<String, String> map = new java.util.LinkedHashMap<>();
        for (String part : text.split(";")) {
            if (!part.trim().isEmpty()) {
                int eq = part.indexOf('=');
                map.put((eq < 0 ? part : part.substring(0, eq)).trim(), eq < 0 ? "" : part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    public char[] getPassword(String name) {
        return getChars(name);
    }

    public char[] getSecret(String name) {
        return getChars(name);
    }

    public Integer getInteger(String name) {
        Number n = getNumber(name);
        return n == null ? null : (n instanceof Integer ? (Integer) n : Integer.valueOf(n.intValue()));
    }

    public Integer getIntegerOption(String name) {
        return getInteger(name);
    }

    public int getInt(String name) {
        Integer i = getInteger(name);
        return i == null ? 0 : i.intValue();
    }

    public int getIntOption(String name) {
        return getInt(name);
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
     * A number as stored, a Boolean as 1 or 0, the choice of an enumeration as its code, other text
     * parsed as a whole or decimal number; null when unset or when the text is no number.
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
        PropertyContext p = template == null ? null : template.findProperty(name);
        if (p != null && p.getType() == PropertyContext.Type.ENUM) {
            return p.codeOf(text);
        }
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

    /** A Boolean as stored; a number is true when not 0; text is true for true/yes/on/1. */
    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return BoolUtils.isTrue(getString(name));
    }

    public boolean getBooleanOption(String name) {
        return getBoolean(name);
    }

    public boolean getFlag(String name) {
        return getBoolean(name);
    }

    public boolean isTrue(String name) {
        return getBoolean(name);
    }

    public boolean isEnabled(String name) {
        return getBoolean(name);
    }

    public boolean isOptionEnabled(String name) {
        return getBoolean(name);
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isConfigChanged() {
        return configChanged;
    }

    public void setConfigChanged(boolean configChanged) {
        this.configChanged = configChanged;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }

    /**
     * The set values as "name=value" joined by ';' in name order, secrets and the debug options
     * (DDTDBG.*, which do not shape a map) left out, to compare two sets of options; a value
     * holding ';' or '=' is put in braces.
     */
    public synchronized String toOptionString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof char[] || e.getKey().regionMatches(true, 0, "DDTDBG.", 0, 7)) {
                continue;
            }
            String v = e.getValue().toString();
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(e.getKey()).append('=');
            b.append(v.indexOf(';') >= 0 || v.indexOf('=') >= 0 ? "{" + v + "}" : v);
        }
        return b.toString();
    }

    /** The set values for a log: "name=value" joined by ';', each secret shown as "****". */
    public synchronized String toLogString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (b.length() > 0) {
                b.append(';');
            }
            b.append(e.getKey()).append('=').append(e.getValue() instanceof char[] ? "****" : e.getValue());
        }
        return b.toString();
    }

    public String toOptionsString() {
        return toOptionString();
    }

    /**
     * The set values, secrets left out, as the options text of a configuration file; it is read
     * back as a connection string (PropertyLoader.createProperties), so it has that form.
     */
    public String toConfigString() {
        return toOptionString();
    }
}

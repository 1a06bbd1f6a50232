package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import com.ddtek.portal.api.FactoryAPI;
import com.ddtek.portal.api.PropertiesAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.HashUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The values of a connection's properties by name; names match ignoring case. A value is kept as
 * given (String, char[] for a secret, Boolean, Integer, Long or Double; other numbers as Double)
 * and each getter converts it to the type asked for; an unset property reads as null. Setting null
 * unsets the property. The setters declare PropertyError, the failure of a value that its
 * property's definition rejects; these values are checked against no definition.
 */
public class ConnectionOptions implements PropertiesAPI {

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DefinitionTemplate template;
    private FactoryAPI driverContext;
    private boolean dirty;
    private boolean validated;
    private boolean refreshPending;

    public ConnectionOptions() {
        this(null);
    }

    /** Options built from the template's property definitions. */
    public ConnectionOptions(DefinitionTemplate template) {
        this.template = template;
    }

    /** The template the options were built from; null when they were not. */
    public DefinitionTemplate getTemplate() {
        return template;
    }

    /** The driver the options were built for; null when not known. */
    public FactoryAPI getDriverContext() {
        return driverContext;
    }

    public void setDriverContext(FactoryAPI driverContext) {
        this.driverContext = driverContext;
    }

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
        // An enumerated property reads as the index of its value among the choices.
        String[] choices = template == null ? null : template.getChoices(name);
        if (choices != null) {
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].equalsIgnoreCase(text)) {
                    return Integer.valueOf(i);
                }
            }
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

    public char[] getCharArray(String name) {
        return getChars(name);
    }

    /** A secret's characters (a copy), or null when unset. */
    public char[] getSecret(String name) {
        return getChars(name);
    }

    /** True when the property reads as a true Boolean; false when unset or not true. */
    public boolean getBooleanOption(String name) {
        return Boolean.TRUE.equals(getBoolean(name));
    }

    public boolean isTrue(String name) {
        return getBooleanOption(name);
    }

    public boolean isEnabled(String name) {
        return getBooleanOption(name);
    }

    public boolean isFlagSet(String name) {
        return getBooleanOption(name);
    }

    /** Set to a value that is not empty. */
    public boolean isOptionSet(String name) {
        return !isEmpty(name);
    }

    /**
     * The value read as a list of key=value pairs separated by ';' or ','; a pair without '=' maps
     * its key to "". Empty when unset.
     */
    public Map<String, String> getMap(String name) {
        Map<String, String> map = new LinkedHashMap<>();
        String text = getString(name);
        if (text != null) {
            for (String pair : text.split("[;,]")) {
                int eq = pair.indexOf('=');
                String key = (eq < 0 ? pair : pair.substring(0, eq)).trim();
                if (!key.isEmpty()) {
                    map.put(key, eq < 0 ? "" : pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    /** The SHA-256 (hex) of the User option, so a user is told apart without keeping the name; null without a user. */
    public String getUserHash() {
        String user = getString("User");
        return user == null || user.isEmpty() ? null : HashUtil.INSTANCE.hash(user, false);
    }

    /**
     * The text of an option: its value, else the fallback's value for the name (a String, or the
     * parts of a String[] joined by ','); null when neither has one.
     */
    public String buildFromOption(String name, Function<String, Object> fallback) {
        String value = getString(name);
        if (value != null || fallback == null) {
            return value;
        }
        Object other = fallback.apply(name);
        return other instanceof String[] ? String.join(",", (String[]) other) : (other == null ? null : other.toString());
    }

    /**
     * The text a pattern builds: each token in single quotes stands for its text, any other for
     * the option of that name (see buildFromOption; an option without a value adds nothing). For
     * example { "User", "':'", "Password" } gives user:password.
     */
    public String buildFromPattern(String[] pattern, Function<String, Object> fallback) {
        StringBuilder sb = new StringBuilder();
        for (String token : pattern) {
            if (token.length() >= 2 && token.startsWith("'") && token.endsWith("'")) {
                sb.append(token, 1, token.length() - 1);
            } else {
                String value = buildFromOption(token, fallback);
                if (value != null) {
                    sb.append(value);
                }
            }
        }
        return sb.toString();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * The set values as "Name=value;" in name order; a value holding ';' is put in braces, and a
     * secret appears only as a hash of its characters.
     */
    public String getOptionsText() {
        return optionsText(false);
    }

    /** As getOptionsText, with the names upper-cased, for comparing two sets of options. */
    public String getComparableText() {
        return optionsText(true);
    }

    public String toOptionsString() {
        return optionsText(false);
    }

    private synchronized String optionsText(boolean upperNames) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            String text = v instanceof char[] ? "#" + Integer.toHexString(Arrays.hashCode((char[]) v)) : v.toString();
            if (text.indexOf(';') >= 0) {
                text = '{' + text + '}';
            }
            sb.append(upperNames ? e.getKey().toUpperCase() : e.getKey()).append('=').append(text).append(';');
        }
        return sb.toString();
    }
}

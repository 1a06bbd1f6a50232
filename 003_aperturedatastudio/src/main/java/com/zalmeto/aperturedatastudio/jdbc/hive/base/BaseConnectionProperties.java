package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.Locale;
import java.util.Properties;

/**
 * The connection's properties by case-insensitive name (stored upper-case in getProperties(), which
 * the socket helpers read directly), with the user and password also held as chars.
 */
public class BaseConnectionProperties {
    private final Properties properties = new Properties();

    public BaseConnectionProperties(Properties info) {
        if (info != null) {
            for (String name : info.stringPropertyNames()) put(name, info.getProperty(name));
        }
    }

    private static String key(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    public void put(String name, String value) {
        if (value == null) properties.remove(key(name));
        else properties.setProperty(key(name), value);
    }

    public String get(String name) {
        return properties.getProperty(key(name));
    }

    public String getProperty(String name) {
        return get(name);
    }

    public String getProperty(String name, String defaultValue) {
        String v = get(name);
        return v == null ? defaultValue : v;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(key(name));
    }

    /** The property as a decimal int; NumberFormatException when absent or not a number. */
    public int getInt(String name) {
        return Integer.parseInt(get(name).trim());
    }

    public char[] getUserChars() {
        String v = get("user");
        return v == null ? null : v.toCharArray();
    }

    public char[] getPasswordChars() {
        String v = get("password");
        return v == null ? null : v.toCharArray();
    }

    public char[] getUser() {
        return getUserChars();
    }

    public char[] getPassword() {
        return getPasswordChars();
    }

    /** The live store, keyed by upper-case names. */
    public Properties getProperties() {
        return properties;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a connection (from its URL and the caller's Properties), by case-insensitive
 * name. The password is held as chars only. (As part 009's.)
 */
public class BaseConnectionProperties {
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private char[] password;

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /** The names of the properties set (the password not among them). */
    public java.util.Set<String> names() {
        return properties.keySet();
    }

    public String get(String name) {
        return getProperty(name);
    }

    /** True when the property is set to true, yes, on or 1 (any case). */
    public boolean getBoolean(String name) {
        return BooleanStrings.isTrueString(getProperty(name));
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPasswordChars() {
        return password;
    }

    /** The secret the user signs on with: the password. */
    public char[] getCredentialChars() {
        return password;
    }
}

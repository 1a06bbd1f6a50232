package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * The properties of a connection (from its URL and the caller's Properties), by case-insensitive
 * name; put and setProperty of the Properties it is both set them. The user is an ordinary
 * property (USER); the passwords are held as chars only.
 */
public class BaseConnectionProperties extends Properties {
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private char[] password;
    private char[] newPassword;

    @Override
    public synchronized Object put(Object name, Object value) {
        return properties.put((String) name, (String) value);
    }

    /** An option the driver sets from its own settings, such as the proxy of a connection. */
    public void putOption(String name, String value) {
        setProperty(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getStringValue(String name) {
        return getProperty(name);
    }

    public String getStringProperty(String name) {
        return getProperty(name);
    }

    public boolean getBooleanProperty(String name) {
        return getBoolean(name);
    }

    /** The USER property as chars, or null. */
    public char[] getUser() {
        String user = getProperty("USER");
        return user == null ? null : user.toCharArray();
    }

    /** The properties by name, as set (a copy). */
    public Set<Map.Entry<Object, Object>> entrySet() {
        return new LinkedHashMap<Object, Object>(properties).entrySet();
    }

    /** True for true/yes/on/1 (BoolUtils); an absent property is false. */
    public boolean getBoolean(String name) {
        String value = getProperty(name);
        return value != null && BoolUtils.isTrue(value.trim());
    }

    public void remove(String name) {
        properties.remove(name);
    }

    /** The property names, as first set. */
    public Enumeration<?> propertyNames() {
        return Collections.enumeration(new ArrayList<>(properties.keySet()));
    }

    /** A URL property; a value in braces ({...}) is taken literally, without them. */
    public void addUrlProperty(String name, String value, boolean braced) {
        if (braced && value.length() > 1 && value.endsWith("}"))
            value = value.substring(1, value.length() - 1);
        setProperty(name, value);
    }

    public void setUser(char[] user) {
        setProperty("USER", user == null ? null : new String(user));
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }

    public void setNewPassword(char[] newPassword) {
        this.newPassword = newPassword;
    }

    /** The DATABASENAME property as chars, or null. */
    public char[] getDatabaseChars() {
        String database = getProperty("DATABASENAME");
        return database == null ? null : database.toCharArray();
    }
}

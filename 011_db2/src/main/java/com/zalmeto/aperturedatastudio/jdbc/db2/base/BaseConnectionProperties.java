package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connection's properties, by case-insensitive name, with the user and passwords held as chars.
 */
public class BaseConnectionProperties {
    private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private char[] user;
    private char[] password;
    private char[] newPassword;

    public BaseConnectionProperties(Properties info) {
        if (info != null) {
            for (String name : info.stringPropertyNames()) {
                if (name.equalsIgnoreCase("user"))
                    setUser(info.getProperty(name).toCharArray());
                else if (name.equalsIgnoreCase("password"))
                    setPassword(info.getProperty(name).toCharArray());
                else
                    setProperty(name, info.getProperty(name));
            }
        }
    }

    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    /** A URL property; a value in braces ({...}) is taken literally, without them. */
    public void addUrlProperty(String name, String value, boolean braced) {
        if (braced && value.length() > 1 && value.endsWith("}"))
            value = value.substring(1, value.length() - 1);
        setProperty(name, value);
    }

    public void setUser(char[] user) {
        this.user = user;
    }

    public String getUser() {
        return user == null ? "" : new String(user);
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getPassword() {
        return password == null ? "" : new String(password);
    }

    public void setNewPassword(char[] newPassword) {
        this.newPassword = newPassword;
    }

    /** A copy of the password, which the login sends after the user name; the caller wipes it. */
    public char[] getCredentialChars() {
        return password == null ? new char[0] : password.clone();
    }
}

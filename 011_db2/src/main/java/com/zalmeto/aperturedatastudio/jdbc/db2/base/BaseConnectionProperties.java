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
    private Properties view;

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
        if (view != null)
            view.setProperty(name, value);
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

    /** A copy of the password; the caller wipes it. */
    public char[] getPassword() {
        return password == null ? new char[0] : password.clone();
    }

    public String getProperty(String name, String defaultValue) {
        String value = properties.get(name);
        return value == null ? defaultValue : value;
    }

    public String get(String name) {
        return properties.get(name);
    }

    public void setValue(String name, String value) {
        setProperty(name, value);
        if (view != null)
            view.setProperty(name, value);
    }

    /** The properties (not the user and passwords) as one Properties object, which later calls give again. */
    public Properties getProperties() {
        if (view == null) {
            view = new Properties();
            view.putAll(properties);
        }
        return view;
    }

    /** Whether the protocol trace shows the EBCDIC texts of the exchange (property ProtocolTraceEbcdic). */
    public boolean isProtocolTraceEbcdic() {
        return "true".equalsIgnoreCase(properties.get("ProtocolTraceEbcdic"));
    }

    public void setNewPassword(char[] newPassword) {
        this.newPassword = newPassword;
    }

    public char[] getNewPassword() {
        return newPassword;
    }

    /** A copy of the password, which the login sends after the user name; the caller wipes it. */
    public char[] getCredentialChars() {
        return password == null ? new char[0] : password.clone();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection properties, with names matched in any case; a property not set reads as the empty
 * string. User and passwords are held as char arrays.
 */
public class BaseConnectionProperties
{
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private char[] user;
    private char[] password;
    private char[] newPassword;

    public void setProperty(String name, String value) { values.put(name, value); }

    public String getProperty(String name) { return values.getOrDefault(name, ""); }

    /** A property named in the URL; trace properties ({...} values) are kept the same way. */
    public void addUrlProperty(String name, String value, boolean traceProperty) { values.put(name, value); }

    public boolean getBoolean(String name)
    {
        String v = values.get(name);
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes"));
    }

    public void setUser(char[] user) { this.user = user; }

    public void setPassword(char[] password) { this.password = password; }

    public void setNewPassword(char[] newPassword) { this.newPassword = newPassword; }

    public char[] getUser() { return user; }

    public char[] getPassword() { return password; }
}

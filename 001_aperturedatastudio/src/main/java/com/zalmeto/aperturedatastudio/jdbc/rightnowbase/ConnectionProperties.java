package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The connect options of one connection: the name=value pairs of the URL and the
 * Properties given to connect, keyed without regard to case (Properties win).
 */
public class ConnectionProperties {

    private final Map<String, String> options = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public ConnectionProperties(String urlOptions, Properties info) {
        if (urlOptions != null) {
            for (String pair : urlOptions.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        if (info != null) {
            for (String name : info.stringPropertyNames())
                options.put(name, info.getProperty(name));
        }
    }

    /** The value as given, or null when the option is not set. */
    public String getProperty(String name) {
        return options.get(name);
    }

    /** The value of an option, or null when it is not set or empty. */
    public String getOption(String name) {
        String value = options.get(name);
        return (value == null || value.length() == 0) ? null : value;
    }

    public boolean getBooleanOption(String name) {
        String value = getOption(name);
        return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1"));
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    /** The characters of the user; none when it is not set. */
    public char[] getUserChars() {
        String user = options.get("user");
        return user == null ? new char[0] : user.toCharArray();
    }

    /** The characters of the password; none when it is not set. */
    public char[] getPasswordChars() {
        String password = options.get("password");
        return password == null ? new char[0] : password.toCharArray();
    }

    public String toString() {
        return options.keySet().toString().toLowerCase(Locale.ROOT);
    }
}

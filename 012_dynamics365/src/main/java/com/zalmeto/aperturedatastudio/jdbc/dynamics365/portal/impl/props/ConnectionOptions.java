package com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** The connection's settings; names are matched without regard to case. */
public class ConnectionOptions implements PropertyBag
{
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public ConnectionOptions(Properties defaults, Properties given)
    {
        for (Properties p : new Properties[] {defaults, given}) {
            if (p != null) {
                for (String name : p.stringPropertyNames()) {
                    values.put(name, p.getProperty(name));
                }
            }
        }
    }

    @Override
    public String getString(String name)
    {
        return values.get(name);
    }

    @Override
    public void setString(String name, String value)
    {
        values.put(name, value);
    }

    @Override
    public Integer getInteger(String name)
    {
        String value = values.get(name);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new PropertyException("Property " + name + " is not a number: " + value);
        }
    }

    /** A secret (password, client secret) as characters, or null when not set. */
    public char[] getSecret(String name)
    {
        String value = values.get(name);
        return value == null ? null : value.toCharArray();
    }
}

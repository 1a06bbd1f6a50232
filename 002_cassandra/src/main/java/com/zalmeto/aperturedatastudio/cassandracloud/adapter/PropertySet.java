package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.AdapterException;

import java.util.HashMap;

/**
 * Options given as "name=value;name=value". Names are case-insensitive and must be registered;
 * a value may be quoted with single quotes to hold a ';'.
 */
public abstract class PropertySet {
    protected final AdapterErrors errors;
    private final HashMap<String, String> names;
    private final String properties;
    private final HashMap<String, String> values = new HashMap<>();

    protected PropertySet(HashMap<String, String> names, String properties, AdapterErrors errors) {
        this.names = names;
        this.properties = properties == null ? "" : properties;
        this.errors = errors;
    }

    /**
     * Properties every adapter accepts; the framework has none of its own.
     */
    protected static void registerCommonProperties(HashMap<String, String> names) {
    }

    protected static void registerProperty(HashMap<String, String> names, String name) {
        names.put(name.toLowerCase(), name);
    }

    /**
     * Splits the property string into the values read by the getters.
     */
    protected void parseProperties() throws AdapterException {
        values.clear();
        int i = 0, n = properties.length();
        while (i < n) {
            int eq = properties.indexOf('=', i);
            int semi = properties.indexOf(';', i);
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                if (!properties.substring(i, semi < 0 ? n : semi).isBlank())
                    throw errors.invalidValue(properties.substring(i, semi < 0 ? n : semi).trim());
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            String key = properties.substring(i, eq).trim().toLowerCase();
            int start = eq + 1;
            String value;
            if (start < n && properties.charAt(start) == '\'') {
                int close = properties.indexOf('\'', start + 1);
                if (close < 0)
                    throw errors.invalidValue(key);
                value = properties.substring(start + 1, close);
                semi = properties.indexOf(';', close);
            } else {
                value = properties.substring(start, semi < 0 ? n : semi).trim();
            }
            if (!names.containsKey(key))
                throw errors.invalidValue(key);
            values.put(key, value);
            i = semi < 0 ? n : semi + 1;
        }
    }

    protected String getStringProperty(String name, String defaultValue) {
        String value = values.get(name);
        return value == null ? defaultValue : value;
    }

    protected int getIntProperty(String name, int defaultValue) throws AdapterException {
        String value = values.get(name);
        if (value == null || value.isEmpty())
            return defaultValue;
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw errors.invalidValue(name);
        }
    }

    protected boolean getBooleanProperty(String name, Boolean defaultValue) throws AdapterException {
        String value = values.get(name);
        if (value == null || value.isEmpty())
            return defaultValue;
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        throw errors.invalidValue(name);
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist;

import java.util.Properties;

/**
 * The named settings of a database session.
 */
public class PersistentProperties {

    private final Properties values;

    public PersistentProperties() {
        this(new Properties());
    }

    public PersistentProperties(Properties values) {
        this.values = values;
    }

    /** Sets a value; a null value removes the setting. */
    public void setValue(String key, String value) {
        if (value == null)
            values.remove(key);
        else
            values.setProperty(key, value);
    }

    public String getProperty(String key) {
        return values.getProperty(key);
    }

    public String getString(String key) {
        return values.getProperty(key);
    }

    public void setString(String key, String value) {
        setValue(key, value);
    }

    /** The settings themselves, e.g. to send them to the engine. */
    public Properties getValues() {
        return values;
    }

    /** The value, or the default when it is not set. */
    public String getOptional(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }
}

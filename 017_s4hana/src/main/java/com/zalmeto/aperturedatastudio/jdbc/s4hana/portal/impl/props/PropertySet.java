package com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props;

import java.util.Properties;

/** A set of connection or driver properties, looked up by key without regard to case. */
public class PropertySet {
    private final Properties properties = new Properties();

    public PropertySet(Properties source) {
        if (source != null) {
            for (String key : source.stringPropertyNames()) {
                properties.setProperty(key.toLowerCase(), source.getProperty(key));
            }
        }
    }

    /** @return the value of the key, or the default when the key is unset or blank. */
    public String getString(String key, String defaultValue) {
        String value = properties.getProperty(key.toLowerCase());
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}

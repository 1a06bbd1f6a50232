package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import java.util.Properties;

/**
 * Reads the CreateMap mode from the properties of a connection.
 */
public final class PropertyResolver {
    private PropertyResolver() {
    }

    /** How the schema map is kept (the CreateMap mode): createmap, else cloudcreatemap; null when neither is set. */
    public static String getPersistenceMode(Properties properties) {
        String value = properties.getProperty("createmap");
        return value != null && !value.isEmpty() ? value : properties.getProperty("cloudcreatemap");
    }
}

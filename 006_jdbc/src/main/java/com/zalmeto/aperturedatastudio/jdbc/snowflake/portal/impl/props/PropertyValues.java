package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

import java.util.Properties;

/**
 * Reads the CreateMap mode from the properties of a connection.
 */
public final class PropertyValues {
    private PropertyValues() {
    }

    /** The first value given for the CreateMap option: createmap, else cloudcreatemap; null when neither is set. */
    public static String getFirstValue(Properties properties) {
        String value = properties.getProperty("createmap");
        return value != null && !value.isEmpty() ? value : properties.getProperty("cloudcreatemap");
    }
}

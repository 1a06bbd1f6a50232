package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;

import java.util.Properties;

/**
 * Reads the CreateMap setting: a name (such as "Session") or the index of one.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /** From engine properties, whose names are lower case; null when unset. */
    public static String getCreateMap(Properties properties) {
        return properties.getProperty("createmap");
    }

    /** From connection properties (names match regardless of case); null when unset. */
    public static String getCreateMap(BaseConnectionProperties properties) {
        return properties.getProperty("CreateMap");
    }
}

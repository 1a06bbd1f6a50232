package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import java.util.Properties;

/**
 * The engine's database and connection settings: HSQLDB's own HsqlProperties.
 */
public class HsqlProperties extends org.hsqldb.persist.HsqlProperties {

    public HsqlProperties() {
        super();
    }

    public HsqlProperties(Properties props) {
        super(props);
    }

    /** The setting as a whole number, defaultValue when it is unset or no number. */
    public int getIntProperty(String key, int defaultValue) {
        return getIntegerProperty(key, defaultValue);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;

/**
 * The settings a database keeps with its files (HSQLDB's HsqlDatabaseProperties), read from the
 * properties file next to them, with the engine's defaults for those not set.
 */
public class PersistenceConfig extends HsqlProperties {

    /** The system mode: 1 keeps statement texts out of error messages. */
    static final String SYSTEM_MODE = "sql.system_mode";

    public PersistenceConfig(Database database) {
        setProperty("hsqldb.lock_file", true);
        setProperty("hsqldb.log_size", 50);
        setProperty("hsqldb.sqllog", 0);
        setProperty(SYSTEM_MODE, 0);
        String mode = database.getProps().getProperty(SYSTEM_MODE);
        if (mode != null) {
            setProperty(SYSTEM_MODE, mode);
        }
    }

    public int getSystemMode() {
        return getIntegerProperty(SYSTEM_MODE, 0);
    }
}

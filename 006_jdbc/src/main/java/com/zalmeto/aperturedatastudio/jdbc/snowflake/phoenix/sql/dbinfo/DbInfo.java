package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.dbinfo;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;

/**
 * The information a database gives about itself (HSQLDB's DatabaseInformation): available once
 * the database has finished opening.
 */
public class DbInfo {

    private volatile boolean ready;

    private DbInfo(Database database) {
    }

    public static DbInfo create(Database database) {
        return new DbInfo(database);
    }

    /** Marks the database as opened, or no longer so. */
    public void setReady(boolean ready) {
        this.ready = ready;
    }
}

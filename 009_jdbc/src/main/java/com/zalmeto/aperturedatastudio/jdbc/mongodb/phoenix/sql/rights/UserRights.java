package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;

/**
 * The user a session runs as (HSQLDB's User): its rights and the schema a new session starts in.
 * Rights granted during a transaction are taken back when it rolls back.
 */
public class UserRights extends RightsHolder {

    private final ColumnRef initialSchema;
    private final boolean committedAdmin;

    public UserRights(String name, ColumnRef initialSchema, boolean admin, boolean system) {
        super(name, admin, system);
        this.initialSchema = initialSchema;
        this.committedAdmin = admin;
    }

    public ColumnRef getInitialSchema() {
        return initialSchema;
    }

    public UserRights getUser() {
        return this;
    }

    /** Restores the rights the user held when the transaction began. */
    public void rollbackRights() {
        this.admin = committedAdmin;
    }
}

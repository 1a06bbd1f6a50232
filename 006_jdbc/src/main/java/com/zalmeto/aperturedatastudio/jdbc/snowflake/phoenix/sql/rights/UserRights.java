package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights;

/**
 * Someone rights can be granted to (HSQLDB's Grantee): a user, known by name, who may hold the
 * administrator role.
 */
public class UserRights {

    private final String name;
    protected boolean admin;

    public UserRights(String name, boolean admin) {
        this.name = name;
        this.admin = admin;
    }

    public String getNameString() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }
}

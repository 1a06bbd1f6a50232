package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights;

/**
 * A holder of rights on the database objects (HSQLDB's Grantee): a user or a role, named, with
 * the administrator and system flags.
 */
public class RightsHolder {

    private final String name;
    protected boolean admin;
    private final boolean system;

    public RightsHolder(String name, boolean admin, boolean system) {
        this.name = name;
        this.admin = admin;
        this.system = system;
    }

    public String getNameString() {
        return name;
    }

    public boolean isAdmin() {
        return admin;
    }

    /** True for the engine's own user, whose work is never logged. */
    public boolean isSystem() {
        return system;
    }
}

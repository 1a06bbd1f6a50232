package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;

/**
 * The roles of a database and the rights granted on its objects (HSQLDB's GranteeManager). The
 * objects are the data source's, which checks the rights on them, so the engine has the built-in
 * roles only, which every database has and a script does not recreate.
 */
public class RightsCache {

    public RightsCache(Database database) {
    }

    /** The statements that create roles other than the built-in ones: there are none. */
    public String[] getRoleStatements() {
        return new String[0];
    }

    /** The statements that grant rights on the engine's own objects: it has none. */
    public String[] getRightsStatements() {
        return new String[0];
    }
}

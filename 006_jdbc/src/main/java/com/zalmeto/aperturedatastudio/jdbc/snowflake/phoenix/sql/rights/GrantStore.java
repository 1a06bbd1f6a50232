package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The users of a database (HSQLDB's UserManager). The first user of a new database is its
 * administrator. A user the data source authenticated when the session opened is added on first
 * connect, with no password of its own.
 */
public class GrantStore {

    private final Database database;
    private final Map<String, GrantSet> users = new LinkedHashMap<String, GrantSet>();

    public GrantStore(Database database) {
        this.database = database;
    }

    /** The user the database's own sessions run as: an administrator no one can log in as. */
    public GrantSet systemUser() {
        return new GrantSet(database, "_SYSTEM", "", true);
    }

    public synchronized GrantSet addUser(String name, String password) {
        if (users.containsKey(name)) {
            throw SqlErrors.createWithArg(5504, name);
        }
        GrantSet user = new GrantSet(database, name, password, users.isEmpty());
        users.put(name, user);
        return user;
    }

    /** The user of the name when the password is the user's; fails with 4000 otherwise. */
    public synchronized GrantSet authenticate(String name, String password) {
        if (name == null) {
            throw SqlErrors.create(4000);
        }
        GrantSet user = users.get(name);
        if (user == null) {
            return addUser(name, "");
        }
        if (!user.checkPassword(password)) {
            throw SqlErrors.create(4000);
        }
        return user;
    }

    public synchronized String[] getUserStatements() {
        List<String> list = new ArrayList<String>();
        for (GrantSet user : users.values()) {
            String digest = user.getPasswordDigest();
            list.add("CREATE USER \"" + user.getNameString().replace("\"", "\"\"") + "\" PASSWORD DIGEST '" + digest + "'"
                + (user.isAdmin() ? " ADMIN" : ""));
        }
        return list.toArray(new String[0]);
    }

    public synchronized String[] getGrantStatements() {
        List<String> list = new ArrayList<String>();
        for (GrantSet user : users.values()) {
            if (user.isAdmin()) {
                list.add("GRANT DBA TO \"" + user.getNameString().replace("\"", "\"\"") + "\"");
            }
        }
        return list.toArray(new String[0]);
    }
}

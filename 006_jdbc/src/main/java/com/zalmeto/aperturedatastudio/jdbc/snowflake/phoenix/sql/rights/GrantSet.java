package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A user of the database (HSQLDB's User): name, password digest and initial schema. An empty
 * password means the data source authenticates the user when the session opens.
 */
public class GrantSet extends UserRights {

    private final Database database;
    private String passwordDigest;
    private Names.NameSpace initialSchema;
    /** Whether the user's rights are checked by the engine rather than by the data source. */
    private boolean localRights;

    GrantSet(Database database, String name, String password, boolean admin) {
        super(name, admin);
        this.database = database;
        setPassword(password);
    }

    void setPassword(String password) {
        passwordDigest = password == null || password.isEmpty() ? "" : digest(password);
        localRights = !passwordDigest.isEmpty();
    }

    String getPasswordDigest() {
        return passwordDigest;
    }

    /** Whether the password is the user's: any password when the data source authenticates. */
    boolean checkPassword(String password) {
        return passwordDigest.isEmpty() || passwordDigest.equals(digest(password == null ? "" : password));
    }

    static String digest(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : hash) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The schema the user's sessions start in: the user's own, else the database's default. */
    public Names.NameSpace getDefaultSchema() {
        return initialSchema != null ? initialSchema : database.identifiers.getDefaultSchema();
    }

    public UserRights getGrantee() {
        return this;
    }

    /** Rereads the user's rights: the initial schema is dropped when the schema is gone. */
    public void refreshRights() {
        if (initialSchema != null && database.identifiers.findSchema(initialSchema.name) == null) {
            initialSchema = null;
        }
    }

    public boolean usesLocalRights() {
        return localRights;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

/**
 * Prefixes recognised at the start of database URLs. toString() returns the prefix text itself.
 */
public enum DatabaseURLType {
    S_DOT("."),
    S_MEM("mem:"),
    S_FILE("file:"),
    S_RES("res:"),
    S_JDBC("jdbc:"),
    S_ALIAS("alias:"),
    S_HSQL("hsql://"),
    S_HSQLS("hsqls://"),
    S_HTTP("http://"),
    S_HTTPS("https://");

    private final String value;

    /**
     * String constructor
     * @param value String value of this DatabaseType
     */
    DatabaseURLType(String value) {
        this.value = value;
    }

    /**
     * gets this type's String value
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * get the relevant DatabaseURLType
     * from the given String
     *
     * @param value input String
     *
     * @return db URL Type or null if none
     */
    public static DatabaseURLType fromValue(String value) {
        // Only an exact, case-sensitive match of the whole string counts. "mem:" gives S_MEM,
        // while "MEM:" and "mem:x" give null.
        for (DatabaseURLType type : DatabaseURLType.values()) {
            if (type.toString().equals(value)) {
                return type;
            }
        }
        return null;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * Names given in a statement (HSQLDB's HsqlNameManager).
 */
public final class NameManager {

    private NameManager() {
    }

    /** A name with no schema object behind it, such as a table alias (HSQLDB's SimpleName). */
    public static class NameFactory {

        public final String name;
        public final boolean isNameQuoted;

        public NameFactory(String name, boolean isNameQuoted) {
            this.name = name;
            this.isNameQuoted = isNameQuoted;
        }

        /** The name as SQL text: quoted when it was given quoted. */
        public String getStatementName() {
            return isNameQuoted ? '"' + name.replace("\"", "\"\"") + '"' : name;
        }
    }
}

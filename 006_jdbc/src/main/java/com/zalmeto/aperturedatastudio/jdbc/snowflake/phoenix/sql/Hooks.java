package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * What a statement is compiled within (HSQLDB's ParserDQL).
 */
public final class Hooks {

    private Hooks() {
    }

    /**
     * The context of one statement's compilation (HSQLDB's CompileContext): the session it is
     * compiled in and the positions it hands out to the tables of the statement.
     */
    public static class Listener {

        public final Session session;
        private int rangeVarIndex;

        public Listener(Session session) {
            this.session = session;
        }

        /** The position of the next table of the statement. */
        public int nextRangeIndex() {
            return rangeVarIndex++;
        }
    }
}

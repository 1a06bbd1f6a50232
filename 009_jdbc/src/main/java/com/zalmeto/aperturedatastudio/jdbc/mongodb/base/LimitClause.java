package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/** A {limit rows [offset n]} escape, written back as LIMIT rows [OFFSET n]. */
public class LimitClause {
    private final String rows;
    private final String offset;

    public LimitClause(String rows, String offset) {
        this.rows = rows;
        this.offset = offset;
    }

    public String toSql() {
        return offset == null ? "LIMIT " + rows : "LIMIT " + rows + " OFFSET " + offset;
    }
}

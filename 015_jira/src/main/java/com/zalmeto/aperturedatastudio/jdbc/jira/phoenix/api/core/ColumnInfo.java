/*
 * Holds one column's name, type name, precision, nullability and message, and copies them into a
 * six-slot row whose first slot is a 1-based position.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

public class ColumnInfo {

    private final String name;
    private final String typeName;
    private final int precision;
    private final boolean nullable;
    private final String message;

    public ColumnInfo(String name, String typeName, int precision, boolean nullable, String message) {
        this.name = name;
        this.typeName = typeName;
        this.precision = precision;
        this.nullable = nullable;
        this.message = message;
    }

    /**
     * The row needs at least six slots; a zero-based index becomes position index + 1, so index 0
     * is written as 1.
     */
    public void fillRow(int index, Object[] row) {
        row[0] = index + 1;
        row[1] = name;
        row[2] = typeName;
        row[3] = precision;
        row[4] = nullable;
        row[5] = message;
    }

    public String getName() {
        return name;
    }
}

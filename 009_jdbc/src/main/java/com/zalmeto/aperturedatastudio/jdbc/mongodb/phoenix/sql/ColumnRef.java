package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * The name of a schema object (a collation, table, column or schema): the name, whether it was
 * quoted, and the object type.
 */
public class ColumnRef {

    public final String name;
    public final boolean isNameQuoted;
    public final int type;
    /** The name of the object this one belongs to: the schema of a table, the table of a column. */
    public ColumnRef table;
    /** The name as an SQL identifier: in double quotes, with inner quotes doubled. */
    public final String quotedName;

    public ColumnRef(String name, boolean isNameQuoted, int type) {
        this.name = name;
        this.isNameQuoted = isNameQuoted;
        this.type = type;
        this.quotedName = '"' + name.replace("\"", "\"\"") + '"';
    }

    public String getName() {
        return name;
    }

    /** The name of the schema of the object: the top of its owners, its own name for a schema. */
    public String getSchemaName() {
        ColumnRef owner = this;
        while (owner.table != null) {
            owner = owner.table;
        }
        return owner.name;
    }

    @Override
    public String toString() {
        return name;
    }
}

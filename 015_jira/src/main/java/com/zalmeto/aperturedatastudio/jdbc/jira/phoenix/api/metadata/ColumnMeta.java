package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * A column of a result, as handed out by Result.getColumnMeta: its key position, nullability and
 * flags, which a table sets while it builds its keys.
 */
public interface ColumnMeta extends FieldNode
{
    /** The column's name as the SQL layer refers to it. */
    Identifier getDescriptor();

    String getTypeName();

    /** The top-level field of the document the column's value lies under. */
    RootType getRootType();

    /** What the column's values are read as (a DataType for a column, a TypeInfo for a complex field). */
    Object getValueType();

    /** The position of the column in the table's key, or -1. */
    void setPosition(int position);

    void setNullable(boolean nullable);

    boolean isNullable();

    void setUnique(boolean unique);

    void setIdentity(boolean identity);

    int getFlags();

    void setFlags(int flags);

    boolean isInsertable();

    boolean isUpdatable();
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Partial copy of a {@link ColumnMetadata2} object.
 * Used to specify field in a query.
 */

public class FieldSpec {

    private final ColumnMetadata2 table;
    private final String name;
    private final boolean nullable;
    private final boolean primary;

    /**
     * Construct with the column meta.
     *
     *
     * @param column the column
     * @param isConstant the is constant
     * @param isIndex the is index
     */

    public FieldSpec(ColumnMetadata2 column, boolean isConstant, boolean isIndex) {
        this(column, null, isConstant, isIndex);
    }

    /**
     * If you don't have the column meta, construct with the column name.
     *
     *
     * @param columnName the column name
     * @param isNullable the is nullable
     */

    public FieldSpec(String columnName, boolean isNullable) {
        // A name-only spec has no column metadata and is never primary.
        this(null, columnName, isNullable, false);
    }

    /**
     * Constructor with all parameters
     *
     * @param column the column
     * @param columnName the column name
     * @param isNullable the is nullable
     * @param isIndex the is index
     */
    private FieldSpec(ColumnMetadata2 column, String columnName, boolean isNullable,
        boolean isIndex) {
        // Either the column or the name may be null, depending on the constructor. The getters
        // return them as stored.
        this.table = column;
        this.nullable = isNullable;
        this.name = columnName;
        this.primary = isIndex;
    }

    /**
     * Copy this object and all its properties.
     *
     * @return the field spec
     */
    public FieldSpec copy() {
        // Shallow copy: the column metadata object is shared with the copy.
        return new FieldSpec(table, name, nullable, primary);
    }

    /**
     * Constructor from column meta data
     *
     * @param columnMetadata column metadata
     */
    public FieldSpec(ColumnMetadata2 columnMetadata) {
        // A column-only spec has no name and is neither nullable nor primary.
        this(columnMetadata, null, false, false);
    }

    /**
     * @return column meta data if it's specified
     */
    public ColumnMetadata2 getTable() {
        return table;
    }

    /**
     * @return column name if it's set
     */
    public String getName() {
        return name;
    }

    /**
     * @return is column is nullable
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * @return is column is index
     */
    public boolean isPrimary() {
        return primary;
    }

    /**
     * Clone a field specification
     *
     * @return the object
     *
     * @throws CloneNotSupportedException the clone not supported exception
     */
    public Object clone() throws CloneNotSupportedException {
        // Returns a new FieldSpec through copy, not Object.clone. The class does not implement
        // Cloneable, and this never throws CloneNotSupportedException.
        return copy();
    }
}

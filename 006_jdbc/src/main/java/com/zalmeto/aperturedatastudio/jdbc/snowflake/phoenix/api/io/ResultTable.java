package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * A result of rows and columns, read one row at a time.
 */
public interface ResultTable {

    /**
     * Interface fields are implicitly public static final. DataRecord declares a field with the
     * same name, so a class implementing both interfaces must qualify it, for example
     * ResultTable.revisionTag. Otherwise the unqualified name is ambiguous and fails to compile. A
     * single getFieldCount method in such a class satisfies both interfaces.
     */
    static String revisionTag = "$Revision$";

    /**
     * Returns the number of columns in the result.
     * 
     * @return An integer with the result field count.
     */
    public int getFieldCount();

    /**
     * Returns the type of the specified field as an int.
     */
    public int getFieldType(final int field);

    /**
     * Returns the display size of the specified field.
     */
    public int getDisplaySize(final int field);

    /**
     * Returns the precision of the specified field.
     */
    public int getPrecision(final int field);

    /**
     * Returns the scale of the specified field.
     */
    public int getScale(final int field);

    /**
     * Tells if the specified field can contain null values (nullable).
     */
    public int getFieldNullable(final int field);

    /**
     * Returns the name of the column, as a String.
     */
    public String getName(final int field);

    /**
     * Moves the result cursor to the next available row; throws an exception if there is a failure.
     * 
     * @return A boolean with the value "true" if the new current row is valid, "false" if there are no more rows.
     */
    public boolean read() throws SqlException;

    /**
     * Gets the value of the specified field (column) in the current row.
     */
    public Object getData(final int field) throws SqlException;

    /**
     * Closes the result, and releases resources.
     */
    public void close() throws SqlException;

    /**
     * Returns the number of rows in the result.
     */
    public int getRowCount();

}

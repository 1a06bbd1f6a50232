package com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ParseContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.metadata.TableDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.parser.StatementParser;

/**
 * Interface to a column when being created, altered or drop operations on
 * tables.
 * 
 * 
 */
public abstract class TableColumn {

    /**
     * Source file identification string.
     */
    static String footprint = "$Revision$";

    /**
     * Name of the column.
     */
    private String name;

    /**
     * Gets the column name.
     * 
     * @return the column name
     */
    public String getName() {
        // Returns null until setName has been called.
        return name;
    }

    /**
     * Sets the column name.
     * 
     * @param name  the column name
     */
    public void setName(String name) {
        // The name is stored as given, with no check for null, empty text or case. Subclasses can
        // only reach it through getName, since the field is private.
        this.name = name;
    }

    /**
     * Returns if non-null the table being referenced by a foreign key
     * specification or <code>null</code> if none.
     * 
     * @return the referencing table or null if none
     */
    public abstract TableDescriptor getReferencing();

    /**
     * Turns on the primary key constraint for the column.
     * 
     * @throws DriverException
     *             if there is an error
     */
    public abstract void setPrimaryKeyConstraint()
            throws DriverException;

    /**
     * Flag for if a column has primary key constraint.
     * 
     * @return <code>true</code> if the column is a primary key
     */
    public abstract boolean isPrimaryKey();

    /**
     * Parses a column attribute for DDL statements.
     * 
     * @param context  the parse context
     * @param table    the table
     * @param value    the attribute text
     * @param parser   the parser
     * @throws DriverException
     *             if there is an error
     */
    public abstract void parseAnsi(ParseContext context, TableDescriptor table,
                                   String value, StatementParser parser)
            throws DriverException;

    /**
     * Turns on the unique constraint for the column.
     * 
     * @throws DriverException
     *             if there is an error
     */
    public abstract void setUniqueConstraint()
            throws DriverException;

    /**
     * Sets a referencing table and column constraint to the column. If any of
     * the conditions across the two columns is not satisfied, an error will be
     * thrown.
     * 
     * @param table  the foreign table
     * @throws DriverException
     *             if there is an error
     */
    public abstract void setReferencingConstraint(TableDescriptor table)
            throws DriverException;

    /**
     * Finalizes the created column before it is added to the table.
     * 
     * @param context  the parse context
     * @throws DriverException
     *             if there is an error
     */
    public abstract void finishParse(ParseContext context)
            throws DriverException;
}

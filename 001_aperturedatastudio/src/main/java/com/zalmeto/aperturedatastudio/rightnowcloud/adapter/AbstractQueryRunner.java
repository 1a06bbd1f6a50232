package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadataBase;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.SqlParams;

/**
 * Base class for runners that execute one statement. initialize supplies the adapter, statement,
 * SQL text and parameters that execute uses.
 */
public abstract class AbstractQueryRunner {

    static String revision = "$Revision$";

    /**
     * Name of the cursor (for the logs)
     */
    private String name;

    /**
     * Return the name of this cursor for logging purposes
     *
     * @return cursor name
     */
    public String getName() {
        // Used only in log messages. It is null until setName is called.
        return name;
    }

    /**
     * Set the name of this cursor
     *
     * @param name cursor name
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Return the metadata object for the statement (if any)
     *
     * @return statement metadata
     */
    public abstract TableMetadataBase getStatement();

    /**
     * Execute the current statement
     *
     * @throws SchemaException issue with the query
     */
    public abstract void execute()
            throws SchemaException;

    /**
     * Return true if the cursor is closed.
     *
     * @return true if the cursor is closed.
     */
    public abstract boolean isClosed();

    /**
     * Assign the database metadata, statement metadata and parameter values
     * that will be used for execution.
     */
    public abstract void initialize(AbstractCloudAdapter metadata, TableMetadataBase statement,
                                    String sql, SqlParams params) throws SchemaException;

    /**
     * Close the cursor.  If there is an open result set, that is closed also
     *
     * @throws SchemaException failure to release resources
     */
    public abstract void close()
            throws SchemaException;

    /**
     * Assign a new statement to use for execution.
     *
     * @param statement new statement to assign
     */
    public abstract void setStatement(TableMetadataBase statement)
            throws SchemaException;

    /**
     * Set a new table reference on the cursor.
     */
    public abstract void setTable(AbstractCloudAdapter metadata)
            throws SchemaException;

}

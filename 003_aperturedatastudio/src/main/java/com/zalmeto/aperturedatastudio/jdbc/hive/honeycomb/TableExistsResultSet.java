package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StringCell;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p>
 * Lists the schemas in which a given table exists
 */
public class TableExistsResultSet extends HiveResultSet {

    private static String footprint = "$Revision$";

    /**
     * Flag to indicate we need a list of schemas
     */
    boolean needSchemas;

    /**
     * The current string value from the cache
     */
    StringCell stringValue;

    /**
     * The current statement we own
     */
    Statement statement;

    /**
     * The current connection
     */
    HiveConnection hiveConnection;

    /**
     * Match patterns
     */
    String
            catalogName,
            schemaPattern,
            tablePattern;

    /**
     * List of schemas to scan
     */
    ArrayList<String> schemaNames = new ArrayList<>();

    /**
     * Count of current schemas
     */
    int schemaCount;

    /**
     * Index of the current schema
     */
    int schemaIndex;

    /**
     * Table rows
     */
    ArrayList<String> tableRows = new ArrayList<>();

    /**
     * Save the schema from the connection
     */
    String savedSchema;

    /**
     * Current schema name
     */
    String currentSchema;

    /**
     * Current table name
     */
    String currentTable;

    /**
     * Constructor
     *
     * @param aCreator     The creating context
     * @param aArgumentSet The argument set passed
     */
    TableExistsResultSet(HoneycombStatement aCreator, MetadataArgs aArgumentSet) {
        super(aCreator);
        hiveConnection = (HiveConnection) aCreator.owner;
        // The three arguments are copied into fields before finish() is called; the argument set
        // itself is not kept.
        catalogName = (String) aArgumentSet.getArg(1);
        schemaPattern = (String) aArgumentSet.getArg(2);
        tablePattern = (String) aArgumentSet.getArg(3);
        aArgumentSet.finish();

        needSchemas = true;
        schemaCount = 0;
        stringValue = new StringCell();
        type = 2;
    }

    /**
     * Generate a value based on the table and column
     *
     * @param aColumn The column index
     * @param aRow    The row (not used)
     * @return A string value object
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public CommandHandler getValue(int aColumn, int aRow) throws SQLException {
        // Columns 4, 7 and 8 return the text "0". Columns other than 2, 3, 4, 7 and 8 read as
        // null.
        switch (aColumn) {
            case (4):
                // TABLE_TYPE
                stringValue.setString("0");
                break;
            case (7):
                // ROWS
            case (8):
                // SIZE
                stringValue.setString("0");
                break;
            case (2):
                // TABLE_SCHEM
                stringValue.setString(currentSchema);
                break;
            case (3):
                // TABLE_NAME
                stringValue.setString(currentTable);
                break;
            default:
                stringValue.setNull();
        }
        // Return it
        return stringValue;
    }

    /**
     * Move to the next record
     *
     * @param aRow The row (all tables have the same number of columns) Not used
     * @return true if there is another, false if exhausted
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public boolean next(int aRow) throws SQLException {
        if (exhausted) {
            return false;
        }
        try {
            // Next available schema, start of the single table enumeration, table here
            if (needSchemas) {
                // The table argument is used as an exact table name in every schema; no wildcard
                // matching is applied to it.
                currentTable = tablePattern;
                // These should never occur, for Hadoop/Hive
                if ((null != catalogName) && !("".equals(catalogName))) {
                    return false;
                }

                // Generate query statement
                statement = hiveConnection.connection.createStatement();
                needSchemas = false;
                savedSchema = hiveConnection.schemaName;

                // Avoid issuing more queries than necessary
                if (hiveConnection.useCurrentSchema && schemaPattern == null) {
                    // direct schema name match
                    schemaNames.add(hiveConnection.getCurrentSchemaName());
                    schemaCount = 1;
                } else if (null != schemaPattern) {
                    // Exact match
                    schemaNames.add(schemaPattern);
                    schemaCount = 1;
                } else {
                    // Fetch list of schemas, use callback to build the list
                    schemaCount = collectMatches("schemas", schemaNames, null, false);
                }
                schemaIndex = 0;
            }

            // Navigate through schemas, to tables within the schema
            // Exit if we run out.
            while (schemaIndex < schemaCount) {
                // Set up for this schema
                currentSchema = schemaNames.get(schemaIndex++);

                // Set up for this schema
                hiveConnection.schemaName = currentSchema;

                // Check for existence of a table in the current schema
                if ((0) < collectAll(currentTable, tableRows, null, null, false)) {
                    // Did it exist ?
                    String o = tableRows.get(0);
                    // Both a "does not exist" reply and zero collected rows mean the table is
                    // absent from this schema.
                    if (o.startsWith("Table ") && o.endsWith(" does not exist")) {
                        // And on the next table.
                    } else {
                        // Yes
                        // Found a row in this schema
                        return true;
                    }
                }
                // Table is empty, try next database
            }
        } catch (SQLException e) {
            // Restored before rethrowing. On a normal return true the connection stays on the
            // found schema until the enumeration ends or the cursor is closed.
            hiveConnection.schemaName = savedSchema;
            throw e;
        }
        hiveConnection.schemaName = savedSchema;
        return false;
    }

    /**
     * Release this cursor
     */
    @Override
    public void close() throws SQLException {
        // Nothing to do if already closed
        if (exhausted) {
            return;
        }
        // Release the statement, restore the connection schema and mark the cursor so that
        // next() returns false.
        if (statement != null) {
            statement.close();
            statement = null;
        }
        if (!needSchemas) {
            hiveConnection.schemaName = savedSchema;
        }
        exhausted = true;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StringCell;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p>
 * The individual tables class for the table list
 */
public class TablesResultSet extends HiveResultSet {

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
     * The argument set
     */
    MetadataArgs argumentSet;

    /**
     * List of schemas to scan
     */
    ArrayList<String> schemaNames = new ArrayList<>();

    /**
     * Count of current schemas */
    int schemaCount;

    /**
     * Index of the current schema
     */
    int schemaIndex;

    /**
     * List of Tables to list in current schema
     */
    ArrayList<String> tableNames = new ArrayList<>();

    /**
     * COunt of current tables
     */
    int tableCount;

    /**
     * Index of the current table
     */
    int tableIndex;

    /**
     * Table rows
     */
    ArrayList<String> tableRows = new ArrayList<>();
    ArrayList<String> rowTypes = new ArrayList<>();
    ArrayList<String> rowComments = new ArrayList<>();

    /**
     * Save the schema from the connection
     */
    String savedSchema;

    /**
     * Current schema name
     */
    String currentSchema;

    /**
     * Current and table
     */
    String
            currentTable,
            tableType,
            tableComment;

    /**
     * Constructor
     *
     * @param aCreator     The creating context
     * @param aArgumentSet The argument set passed
     */
    TablesResultSet(HoneycombStatement aCreator, MetadataArgs aArgumentSet) {
        super(aCreator);
        hiveConnection = (HiveConnection) aCreator.owner;
        argumentSet = aArgumentSet;
        needSchemas = true;
        schemaCount = 0;
        tableCount = 0;
        stringValue = new StringCell();
        type = 4;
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
        switch (aColumn) {
            case (2):
                // TABLE_SCHEM
                stringValue.setString(currentSchema);
                break;
            case (3):
                // TABLE_NAME
                stringValue.setString(currentTable);
                break;
            case (4):
                // TABLE_TYPE
                stringValue.setString(tableType);
                break;
            case (5):
                // REMARKS
                stringValue.setString(tableComment);
                break;
            default:
                stringValue.setNull();

        }
        return stringValue;
    }

    /**
     * MOve to the next record
     *
     * @param aRow the row (not used
     * @return true if there is another, false if exhausted
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public boolean next(int aRow) throws SQLException {
        if (exhausted) {
            return false;
        }
        try {
            String schemaMatch;
            String tableMatch;

            // Minimise SQL queries and methods
            if ("".equals(argumentSet.getArg(1))) {
                argumentSet.clearArg(1);
            }

            // Reset on every call so a table without a type or comment row reports null rather
            // than the previous table's values.
            tableType = null;
            tableComment = null;


            // Next available schema, start of enumeration
            if (needSchemas) {
                // An empty argument 1 has already been cleared on the shared argument set above,
                // so the change persists for later calls.
                schemaMatch = (String) argumentSet.getArg(2);

                // Generate query statement
                statement = hiveConnection.connection.createStatement();
                needSchemas = false;


                savedSchema = hiveConnection.schemaName;

                // Avoid issuing more queries than necessary
                // direct schema name match  or simple wildcard % * use current schema
                if (hiveConnection.useCurrentSchema && (schemaMatch == null || schemaMatch.equals("%"))) {
                    schemaNames.add(hiveConnection.getCurrentSchemaName());
                    schemaCount = 1;
                } else if ((null == schemaMatch) || (schemaMatch.contains("%")) || (schemaMatch.contains("_"))) {
                    schemaCount = collectMatches("schemas", schemaNames, schemaMatch, argumentSet.getArgFlag(2));
                } else {
                    schemaNames.add(schemaMatch);
                    schemaCount = 1;
                }
                schemaIndex = 0;
            }

            // Navigate through schemas, to tables within the schema
            // Exit when run out.
            for (; ; ) {
                // Is this a new schema
                if (null == currentSchema) {
                    // Anyhing left in this schema?
                    if (schemaIndex < schemaCount) {
                        // Yes
                        // Set up for this new schema
                        tableMatch = (String) argumentSet.getArg(3);
                        boolean exact;
                        // Can we shortcut
                        exact = argumentSet.getArgFlag(3);

                        // Cleared per schema so the previous schema's tables are not listed again.
                        tableNames.clear();

                        // Set up for this schema
                        currentSchema = schemaNames.get(schemaIndex++);

                        // Avoid unnecesary query
                        hiveConnection.schemaName = currentSchema;
                        // '%' or '_' makes the table argument a pattern; a plain name is used
                        // directly, without checking that it exists.
                        if ((null == tableMatch) || (tableMatch.contains("%")) || (tableMatch.contains("_"))) {
                            // Fetch list of tables matching condition in schema, use callback to build the list
                            tableCount = collectMatches("tables", tableNames, tableMatch, exact);
                        } else {
                            tableNames.add(tableMatch);
                            tableCount = 1;
                        }

                        tableIndex = 0;
                    } else {
                        // Out of scheams and tables
                        break;
                    }
                }

                // Any more tables left ?
                if (tableIndex < tableCount) {
                    // Yes
                    currentTable = tableNames.get(tableIndex++);

                    // And exmamine each table, using callback again to build list
                    int l2;
                    l2 = collectAll(currentTable, tableRows, rowTypes, rowComments, true);

                    // Check for positive entries
                    if ((0) < l2) {
                        String o;
                        // Rows are trimmed before comparing. A "does not exist" reply clears
                        // currentSchema, so the loop moves on to the next schema.
                        o = tableRows.get(0).trim();
                        if (o.startsWith("Table ") && o.endsWith(" does not exist")) {
                            // And on the next table.
                            currentSchema = null;
                            continue;
                        }
                        // Every row is scanned, and a later match overwrites an earlier one, so
                        // the last type row and the last comment row win.
                        for (int i1 = 0; i1 < l2; i1++) {
                            o = tableRows.get(i1).trim();
                            if ("Table Type:".equals(o) || "Type".equals(o)) {
                                tableType = rowTypes.get(i1).trim();
                                // INDEX_TABLE maps to "SYSTEM TABLE", VIRTUAL_VIEW to "VIEW", and
                                // any other value to "TABLE".
                                if ("INDEX_TABLE".equals(tableType)) {
                                    tableType = "SYSTEM TABLE";
                                } else if ("VIRTUAL_VIEW".equals(tableType)) {
                                    tableType = "VIEW";
                                } else {
                                    tableType = "TABLE";
                                }
                            } else if ("".equals(o)) {
                                // A table comment is a row with a blank first column and "comment"
                                // as its type; its text comes from the comment list.
                                if ("comment".equals(rowTypes.get(i1).trim())) {
                                    tableComment = rowComments.get(i1).trim();
                                }
                            }
                        }
                        // One row is returned per table. A table with zero collected rows is
                        // skipped by going round the loop again.
                        return true;
                    }
                    // Table empty, unexpected
                } else {
                    // FEtch next
                    currentSchema = null;
                }
            }
        } catch (SQLException e) {
            // Restored before rethrowing. On a normal return true the connection stays on the
            // current schema until the enumeration ends.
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
        // Release the statement we own
        if (statement != null) {
            statement.close();
            statement = null;
        }
        if (exhausted) {
            return;
        }
        // Restore the connection's schema if the listing was left part way, and mark the cursor
        // so that next() returns false.
        if (null != currentSchema) {
            hiveConnection.schemaName = savedSchema;
        }
        exhausted = true;
    }
}

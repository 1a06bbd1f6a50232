package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StringCell;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * <p>
 * The individual schema class for the list of schemas or databases
 */
public class SchemasResultSet extends HiveResultSet {

    private static String footprint = "$Revision$";

    /**
     * Flag to indicate the first call, which fetches the "schemas" i.e. databases as they are called in Hive
     */
    boolean firstCall;

    /**
     * The current connection owned
     */
    HiveConnection hiveConnection;

    /**
     * List of current schema names
     */
    ArrayList<String> schemaNames = new ArrayList<>();

    /**
     * Count of the current schemas
     */
    int schemaCount;

    /**
     * Index of the current schema
     */
    int schemaIndex;

    /**
     * The current string value from the cache
     */
    CommandHandler stringValue;

    /**
     * The argument set
     */
    MetadataArgs argumentSet;

    /**
     * Constructor; the only field it has is "datbase"
     *
     * @param aCreator     The creating context
     * @param aArgumentSet The argument set passed
     */
    SchemasResultSet(HoneycombStatement aCreator, MetadataArgs aArgumentSet) {
        super(aCreator);
        firstCall = true;
        schemaCount = 0;
        hiveConnection = (HiveConnection) aCreator.owner;
        argumentSet = aArgumentSet;
        stringValue = new StringCell();
        type = 3;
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
        if (1 == aColumn) {
            // Unlike the other cursors, schemaIndex here points at the current row itself, not one
            // past it.
            stringValue.setString(schemaNames.get(schemaIndex));
        } else {
            stringValue.setNull();
        }
        return stringValue;
    }

    /**
     * Move to the next record
     *
     * @param aRow The row (not used
     * @return true if there is another, false if exhausted
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public boolean next(int aRow) throws SQLException {
        if (exhausted) {
            return false;
        }
        // The first call fetches the list of schemas
        if (firstCall) {
            firstCall = false;
            if (null == argumentSet) {
                // Without an argument set, every schema is listed, with the exact flag set.
                schemaCount = collectMatches("schemas", schemaNames, null, true);
            } else {
                if ("".equals(argumentSet.getArg(2))) {
                    // An empty argument 2 is cleared on the shared argument set. Argument 1, with
                    // its own flag, is the pattern used for the lookup.
                    argumentSet.clearArg(2);
                }
                schemaCount = collectMatches("schemas", schemaNames, null == argumentSet ? null : (String) argumentSet.getArg(1), argumentSet.getArgFlag(1));
            }
            if (0 == schemaCount) {
                // An empty list ends the cursor on the first call, with no row returned.
                exhausted = true;
                return false;
            } else {
                schemaIndex = 0;
                return true;
            }
        } else {
            // Each later call moves one schema on; passing the last one marks the cursor
            // exhausted.
            schemaIndex++;
            if (schemaIndex < schemaCount) {
                return true;
            } else {
                exhausted = true;
                return false;
            }
        }
    }

    /**
     * Release this cursor
     */
    @Override
    public void close() throws SQLException {
        // Nothing to do, leave statements open
        if (exhausted) {
            return;
        }
        exhausted = true;
    }
}

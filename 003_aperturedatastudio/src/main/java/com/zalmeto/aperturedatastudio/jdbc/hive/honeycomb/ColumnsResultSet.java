package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.IntCell;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.ShortCell;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.StringCell;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfo;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * <p/>
 * The individual column class for the columns of a table
 */
public class ColumnsResultSet extends HiveResultSet {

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
     * The current int value from the cache
     */
    IntCell intValue;

    /**
     * The current short value from the cache
     */
    ShortCell shortValue;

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
     * Count of current schemas
     */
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
     * Column names of the current table, with their count, index, types and comments
     */
    ArrayList<String> describeLines = new ArrayList<>();
    /**
     * rowCount2 is the number of rows collected for the current table. rowIndex is one past the
     * row last returned by next(), so it is the 1-based position of the current row.
     */
    int rowCount2;
    int rowIndex;
    /**
     * columnTypes and columnComments run parallel to describeLines: the same index gives the name,
     * type text and comment of one row.
     */
    ArrayList<String> columnTypes = new ArrayList<>();
    ArrayList<String> columnComments = new ArrayList<>();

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
     * Current column information
     */
    TypeInfo currentColumnInfo;

    /**
     * Constructor
     *
     * @param aCreator     The creating context
     * @param aArgumentSet The argument set passed
     */
    ColumnsResultSet(HoneycombStatement aCreator, MetadataArgs aArgumentSet) {
        super(aCreator);
        hiveConnection = (HiveConnection) aCreator.owner;
        argumentSet = aArgumentSet;
        needSchemas = true;
        schemaCount = 0;
        tableCount = 0;
        // The same three cell objects are refilled and returned by every getValue call, so a cell
        // kept by a caller changes on the next call.
        stringValue = new StringCell();
        intValue = new IntCell(aCreator.owner.connection);
        shortValue = new ShortCell(aCreator.owner.connection);
        type = 1;
    }

    /**
     * Generate a value based on the table and column
     *
     * @param aColumn The column index
     * @param aRow    The row (not used)
     * @return A value object
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public CommandHandler getValue(int aColumn, int aRow) throws SQLException {
        // next() advances rowIndex after loading a row, so the current row is at rowIndex - 1. For
        // the first row of a table rowIndex is 1 and the lists are read at 0.
        int trowIndex = rowIndex - 1;
        int l;
        int x;
        String temp;

        // Column numbers follow the getColumns layout named in the case comments. Columns not
        // listed, including 1 and 13, fall to the default and read as null.
        switch (aColumn) {
            case (2):
                // TABLE_SCHEM
                stringValue.setString(currentSchema);
                return stringValue;
            case (3):
                // TABLE_NAME
                stringValue.setString(currentTable);
                return stringValue;
            case (4):
                // COLUMN_NAME
                temp = describeLines.get(trowIndex);
                stringValue.setString(temp);
                return stringValue;
            case (5):
                // DATA_TYPE
            case (14):
                // SQL_DATA_TYPE
                intValue.setInt(currentColumnInfo.dataType.shortValue());
                return intValue;
            case (6):
                // TYPE_NAME
                // Remove any parenthesized information
                temp = columnTypes.get(trowIndex);
                // Only the leading word is kept for these three: "varchar(50)" becomes "varchar"
                // and "decimal(10,2)" becomes "decimal". Any other type text is returned as
                // collected.
                if (temp.startsWith("varchar")) {
                    temp = "varchar";
                }
                if (temp.startsWith("char")) {
                    temp = "char";
                }
                if (temp.startsWith("decimal")) {
                    temp = "decimal";
                }
                stringValue.setString(temp);
                return stringValue;
            case (16):
                // CHAR_OCTET_LENGTH
                temp = columnTypes.get(trowIndex);
                // Character types take the length between the parentheses, so "char(10)" gives 10.
                // If either parenthesis is missing they fall back to the type's columnSize. Text
                // between them that is not a plain number throws NumberFormatException.
                if (temp.startsWith("varchar") || temp.startsWith("char")) {
                    l = temp.indexOf('(');
                    x = temp.indexOf(')');
                    int lenp;
                    if (-1 == l || -1 == x) {
                        lenp = currentColumnInfo.columnSize;
                    } else {
                        lenp = Integer.parseInt(temp.substring(l + 1, x));
                    }
                    intValue.setInt(lenp);
                } else if (temp.startsWith("array")
                        || temp.startsWith("map")
                        || temp.startsWith("struct")
                        || temp.startsWith("union")
                        || temp.startsWith("string")
                        || temp.startsWith("binary")) {
                    // Complex, string and binary types report the type's columnSize. Every other
                    // type gives null.
                    intValue.setInt(currentColumnInfo.columnSize);
                } else {
                    // Null
                    intValue.setNull();
                }
                return intValue;
            case (7):
                // COLUMN_SIZE
                temp = columnTypes.get(trowIndex);
                // Character types follow the same length rule as CHAR_OCTET_LENGTH.
                if (temp.startsWith("varchar") || temp.startsWith("char")) {
                    l = temp.indexOf('(');
                    x = temp.indexOf(')');
                    int lenp;
                    if (-1 == l || -1 == x) {
                        lenp = currentColumnInfo.columnSize;
                    } else {
                        lenp = Integer.parseInt(temp.substring(l + 1, x));
                    }
                    intValue.setInt(lenp);
                } else if (temp.startsWith("decimal")) {
                    // Precision is read up to the comma, or up to ')' when there is no scale, so
                    // "decimal(10,2)" and "decimal(10)" both give 10. A bare "decimal" gives 10.
                    l = temp.indexOf('(');
                    x = temp.indexOf(',');
                    if (-1 == x) {
                        x = temp.indexOf(')');
                    }
                    int lenp;
                    if (-1 == l || -1 == x) {
                        lenp = 10;
                    } else {
                        lenp = Integer.parseInt(temp.substring(l + 1, x));
                    }
                    intValue.setInt(lenp);
                } else {
                    intValue.setInt(currentColumnInfo.columnSize);
                }
                return intValue;
            case (15):
                // SQL_DATETIME_SUB
                temp = columnTypes.get(trowIndex);
                // Only the exact text "timestamp" gets a value; every other type is null.
                if (temp.equals("timestamp")) {
                    intValue.setInt(3);
                } else {
                    intValue.setNull();
                }
                return intValue;
            case (10):
                // NUM_PREC_RADIX
                Integer rad = currentColumnInfo.radix;
                // radix may be null, and it is passed on as SQL NULL rather than 0.
                if (null == rad) {
                    intValue.setNull();
                } else {
                    intValue.setInt(rad);
                }
                return intValue;
            case (9):
                // DECIMAL_DIGITS
                temp = columnTypes.get(trowIndex);
                Short db;
                if (temp.startsWith("decimal")) {
                    // Scale is the text between the comma and ')', so "decimal(10,2)" gives 2.
                    l = temp.indexOf(',');
                    x = temp.indexOf(')');
                    if (-1 == l || -1 == x) {
                        // In spite of documented defaults, 0 is returned
                        db = (short) 0;
                    } else {
                        db = Short.parseShort(temp.substring(l + 1, x));
                    }
                } else {
                    // Non-decimal types use decimalDigits from the type info, which may be null.
                    db = currentColumnInfo.decimalDigits;
                }
                if (null == db) {
                    shortValue.setNull();
                } else {
                    shortValue.setShort(db);
                }
                return shortValue;
            case (8):
                // BUFFER_LENGTH
                temp = columnTypes.get(trowIndex);
                if (temp.startsWith("varchar") || temp.startsWith("char")) {
                    l = temp.indexOf('(');
                    x = temp.indexOf(')');
                    int lenp;
                    if (-1 == l || -1 == x) {
                        lenp = currentColumnInfo.columnSize;
                    } else {
                        lenp = Integer.parseInt(temp.substring(l + 1, x));
                    }
                    intValue.setInt(lenp);
                } else if (temp.startsWith("decimal")) {
                    l = temp.indexOf('(');
                    x = temp.indexOf(',');
                    if (-1 == x) {
                        x = temp.indexOf(')');
                    }
                    int lenp;
                    if (-1 == l || -1 == x) {
                        lenp = 10;
                    } else {
                        lenp = Integer.parseInt(temp.substring(l + 1, x));
                    }
                    // Decimal buffer length is the precision plus 2: "decimal(10,2)" gives 12, and
                    // a bare "decimal" also gives 12.
                    intValue.setInt(lenp + 2);
                } else if (temp.startsWith("string") || temp.startsWith("binary")) {
                    intValue.setInt(currentColumnInfo.columnSize);
                } else if ("int".equals(temp) || "float".equals(temp)) {
                    intValue.setInt(4);
                } else if ("bigint".equals(temp) || "double".equals(temp)) {
                    intValue.setInt(8);
                } else if ("boolean".equals(temp) || "tinyint".equals(temp)) {
                    intValue.setInt(1);
                } else if ("smallint".equals(temp)) {
                    intValue.setInt(2);
                } else if ("timestamp".equals(temp)) {
                    intValue.setInt(16);
                } else {
                    intValue.setNull();
                }
                return intValue;
            case (11):
                // NULLABLE
                intValue.setInt(2);
                return intValue;
            case (12):
                // REMARKS
                temp = columnComments.get(trowIndex);
                // A null comment is returned as SQL NULL, not as an empty string.
                if (null == temp) {
                    stringValue.setNull();
                } else {
                    stringValue.setString(temp);
                }
                return stringValue;
            case (17):
                // ORDINAL_POSTION, the row numebr
                intValue.setInt(rowIndex);
                return intValue;
            case (18):
                // IS_NULLABLE
                stringValue.setString("");
                return stringValue;
            case (23):
                // IS_AUTOINCREMENT
                stringValue.setString("NO");
                return stringValue;

            // I do not think we should not provide defaultValue which is column (13)
            // since that could be OK and be overriden to be null or something
            // Avoid tools interpreting this as actuals
            default:
                stringValue.setNull();
        }
        // Return it
        return stringValue;
    }

    /**
     * MOve to the next record
     *
     * @param aRow The row (all tables have the same number of columns) Not used
     * @return true if there is another, false if exhausted
     * @throws SQLException Errors from calls to this method or indirectly from calls to next
     */
    @Override
    public boolean next(int aRow) throws SQLException {
        // exhausted is set only by close(). Reaching the end just returns false, and later calls
        // return false again because every index already stands at its count.
        if (exhausted) {
            return false;
        }
        try {
            // Fast trackcode for single table
            if ("".equals(argumentSet.getArg(1))) {
                // The empty argument is cleared on the shared argument set itself, so the change
                // persists for later calls.
                argumentSet.clearArg(1);
            }

            // Check for next available row and get from our list
            if (rowIndex < rowCount2) {
                // Rows of the current table are served first; tables and schemas are only advanced
                // when these run out.
                String trim = describeLines.get(rowIndex);
                if (null == trim) {
                    // A null line is treated as blank.
                    trim = "";
                }
                trim = trim.trim();
                // A '#' line with an empty type is a section header after the column list. It ends
                // this table, and resetting both counters sends the code below on to the next
                // table.
                if (trim.startsWith("#") && (0 == columnTypes.get(rowIndex).length())) {
                    rowCount2 = 0;
                    rowIndex = 0;
                } else if (("".equals(trim)) && (rowIndex + 1 < rowCount2) && ("# Partition Information".equals(describeLines.get(rowIndex + 1).trim()))) {
                    // This is multiline field problem
                    rowCount2 = 0;
                    rowIndex = 0;
                } else {
                    // Type info is loaded before rowIndex advances, because getValue reads the row
                    // at rowIndex - 1.
                    currentColumnInfo = hiveConnection.metaDataProvider.findTypeInfo(columnTypes.get(rowIndex));
                    rowIndex++;
                    return true;
                }
            } else {
                rowIndex = 0;
                rowCount2 = 0;
            }

            // Next available schema, start of enumeration
            if (needSchemas) {
                String schemaMatch = (String) argumentSet.getArg(2);

                // Blank schema doesn't return any results
                if (null != schemaMatch && 0 == schemaMatch.length()) {
                    return false;
                }

                // Generate query statement
                statement = hiveConnection.connection.createStatement();
                // Cleared before the schema list is built, so later calls resume the loop below
                // instead of rebuilding the list.
                needSchemas = false;

                // The connection's schemaName is switched per schema below. It stays switched
                // while rows are returned, and this copy is put back when the enumeration ends or
                // an SQLException escapes.
                savedSchema = hiveConnection.schemaName;

                // Avoid issuing more queries than necessary
                // direct schema name match  or simple wildcard % * use current schema
                if (hiveConnection.useCurrentSchema && (schemaMatch == null || schemaMatch.equals("%"))) {
                    schemaNames.add(hiveConnection.getCurrentSchemaName());
                    schemaCount = 1;
                } else if ((null == schemaMatch) || (schemaMatch.contains("%")) || (schemaMatch.contains("_"))) {
                    // Any '%' or '_' makes the name a pattern, resolved with the exact flag of
                    // argument 2. A plain name is used as given, without checking that it exists.
                    schemaCount = collectMatches("schemas", schemaNames, schemaMatch, argumentSet.getArgFlag(2));
                } else {
                    // Exact match
                    schemaNames.add(schemaMatch);
                    schemaCount = 1;
                }
                schemaIndex = 0;
            }

            // Navigate through schemas, to tables within the schema, to get column information.
            // Exit if we run out.
            while (true) {
                // Is this a new schema
                if (null == currentSchema) {
                    // Anyhing left in this schema?
                    if (schemaIndex < schemaCount) {
                        // Yes
                        // Set up for this new schema
                        String tableMatch;
                        tableMatch = (String) argumentSet.getArg(3);
                        boolean exact;
                        exact = argumentSet.getArgFlag(3);
                        // Cleared per schema so the previous schema's tables are not listed again.
                        tableNames.clear();

                        // Set up for this schema
                        currentSchema = schemaNames.get(schemaIndex++);

                        // Avoid unnecesary query
                        hiveConnection.schemaName = currentSchema;
                        // The table argument follows the same rule: '%' or '_' means a lookup, and
                        // a plain name is used directly.
                        if ((null == tableMatch) || (tableMatch.contains("%")) || (tableMatch.contains("_"))) {
                            // Fetch list of tables matching condition in schema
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
                    // Submit new query to generate list of columns in this table
                    currentTable = tableNames.get(tableIndex++);

                    // Generate the array of rows
                    rowCount2 = collectAll(currentTable, describeLines, columnTypes, columnComments, false);

                    // Check for positive entries
                    if ((0) < rowCount2) {
                        String o;
                        o = describeLines.get(0);
                        // A first row of "Table ... does not exist" means no such table. Clearing
                        // currentSchema makes the loop move on to the next schema.
                        if (o.startsWith("Table ") && o.endsWith(" does not exist")) {
                            // And on the next table.
                            rowCount2 = 0;
                            currentSchema = null;
                            continue;
                        }
                        // Yes, get this for getValue will need it
                        currentColumnInfo = hiveConnection.metaDataProvider.findTypeInfo(columnTypes.get(0));
                        // The first row is returned here, so rowIndex is set to 1, one past it.
                        rowIndex = 1;
                        return true;
                    }
                    // Table empty, unexpected
                } else {
                    // Fetch next schema
                    currentSchema = null;
                }
            }
        } catch (SQLException e) {
            // Restored before rethrowing so a failure does not leave the connection on another
            // schema.
            hiveConnection.schemaName = savedSchema;
            throw e;
        }
        hiveConnection.schemaName = savedSchema;
        return false;
    }

    /**
     * Release this item
     */
    @Override
    public void close() throws SQLException {
        // Nothing to do if already closed
        if (exhausted) {
            return;
        }
        // Marks the cursor so that next() returns false from now on, puts back the connection's
        // schema if the enumeration was left part way, and releases the statement.
        exhausted = true;
        if (null != currentSchema) {
            hiveConnection.schemaName = savedSchema;
        }
        if (null != statement) {
            statement.close();
        }
    }
}

/*
 * Builds the JDBC metadata and the value accessor for one result column. Two constructors cover
 * the two ways a column's type arrives: as a raw type-name byte buffer matched by prefix against
 * known names, or as an enum index that is switched on. Each sets table, name, label and
 * nullability, then per type the type name, java.sql.Types code, sign, case sensitivity, size
 * fields and the accessor that later reads row data, and finally calls setType. Types looked up in
 * the connection's type table share setTypeByName, while the name-based path rejects binary, void
 * and unrecognized names with error 7002 carrying the column position.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.HiveThriftConstants;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.ArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BigIntColumn;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BinaryArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BitValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BooleanAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BooleanArrayAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.DoubleAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.DoubleValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.FloatAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.FloatValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.IntegerAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.IntegerValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.LongValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.NumberValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.ShortValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.SmallIntColumn;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.StreamingStringColumn;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.StreamingStringValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.StringAccessor;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.TimestampColumn;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.TimestampStringValue;

import java.sql.SQLException;

/**
 * Represents column metadata and data returned from query results 
 *
 */
public class ColumnDescriptor extends ColumnMetadata {

    @SuppressWarnings("unused")
	private static String footprint = "$Revision$";

    /**
     * Reader for this column's values; both constructors set it whenever they return normally, and
     * its class depends on the type and on which constructor ran.
     */
    public TypedValue accessor;
    
    /**
     * Compares only the first maxlen bytes, so both arrays must hold at least that many; bytes of
     * word past maxlen are ignored, so a longer constant still matches when its first maxlen bytes
     * equal the buffer.
     */
    private boolean matchesPrefix(byte[] buffer, byte[] word, int maxlen) {
        int i = 0;
        for (; i < maxlen; i++) {
            if (buffer[i] != word[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Checks the name buffer against each known type name in a fixed order and takes the first
     * match, so that order decides the result when two constants share the first maxlen bytes.
     * precision and scale are used only for varchar, char and decimal; string and binary take
     * their sizes from the connection's maximums instead.
     */
    public ColumnDescriptor(int position, String table, String name, byte[] obuffer, int maxlen, HoneycombStatement statement, int precision, int scale) throws SQLException {
        HiveConnection hivecon = (HiveConnection)statement.baseConnection;
        this.tableName = table;
        this.name = name;
        this.label  = name;
        // Every column is reported with nullable 1, whatever its type.
        this.nullable = 1;
        if (matchesPrefix(obuffer, HiveThriftConstants.STRING_TYPE_NAME, maxlen)) {
            this.typeName = "string";
            this.caseSensitive = true;
            // The string size comes from the connection rather than from the caller's precision,
            // and the SQL type from the connection's configured describe type.
            this.displaySize = this.precision = hivecon.getMaxStringSize();
            this.type = hivecon.stringDescribeSqlType;
            this.signed = false;
            this.accessor = new StreamingStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.INT_TYPE_NAME, maxlen)) {
            this.typeName = "int";
            this.type = java.sql.Types.INTEGER;
            this.accessor = new IntegerValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.BIGINT_TYPE_NAME, maxlen)) {
            this.typeName = "bigint";
            this.type = java.sql.Types.BIGINT;
            this.accessor = new NumberValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.SMALLINT_TYPE_NAME, maxlen)) {
            this.typeName = "smallint";
            this.type = java.sql.Types.SMALLINT;
            this.accessor = new ShortValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.BOOLEAN_TYPE_NAME, maxlen)) {
            this.typeName = "boolean";
            this.type = java.sql.Types.BOOLEAN;
            this.signed = false;
            this.accessor = new BooleanAccessor(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.TINYINT_TYPE_NAME, maxlen)) {
            this.typeName = "tinyint";
            this.type = java.sql.Types.TINYINT;
            this.accessor = new BitValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.DOUBLE_TYPE_NAME, maxlen)) {
            this.typeName = "double";
            this.type = java.sql.Types.DOUBLE;
            this.accessor = new LongValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.FLOAT_TYPE_NAME, maxlen)) {
            this.typeName = "float";
            this.type = java.sql.Types.REAL;
            this.accessor = new FloatValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.TIMESTAMP_TYPE_NAME, maxlen)) {
            this.typeName = "timestamp";
            this.type = java.sql.Types.TIMESTAMP;
            this.signed = false;
            this.accessor = new TimestampStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.BINARY_TYPE_NAME, maxlen)) {
            this.typeName = "binary";
            this.displaySize = this.precision = hivecon.getMaxBinarySize();
            this.type = hivecon.binaryDescribeSqlType;
            this.signed = false;
            // Binary metadata is filled in but the column is then rejected with error 7002 in this
            // path, as are void and any unrecognized name below.
            throw hivecon.exceptions.createException(7002, new String[] { position + "" });
        } else if (matchesPrefix(obuffer, HiveThriftConstants.VARCHAR_TYPE_NAME, maxlen)) {
            this.typeName = "varchar";
            this.type = java.sql.Types.VARCHAR;
            this.caseSensitive = true;
            // Varchar and char take the caller's precision as is, with no fallback for -1 in this
            // path.
            this.displaySize = precision;
            this.precision = precision;
            this.signed = false;
            this.accessor = new StreamingStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.CHAR_TYPE_NAME, maxlen)) {
            this.typeName = "char";
            this.type = java.sql.Types.CHAR;
            this.caseSensitive = true;
            this.displaySize = precision;
            this.precision = precision;
            this.signed = false;
            this.accessor = new StreamingStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.DECIMAL_TYPE_NAME, maxlen)) {
            this.typeName = "decimal";
            this.type = java.sql.Types.DECIMAL;
            // Precision or scale of -1 falls back to 38; display size is precision plus one, plus
            // one more when scale is positive, e.g. precision 10 and scale 2 give 12, and -1, -1
            // give 40.
            this.precision = precision == -1 ? 38 : precision;
            this.displaySize = this.precision + 1;
            this.scale = scale == -1 ? 38 : scale;
            if (this.scale > 0) {
                this.displaySize++;
            }
            this.accessor = new DoubleValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.DATE_TYPE_NAME, maxlen)) {
            this.typeName = "date";
            this.type = java.sql.Types.DATE;
            this.signed = false;
            this.accessor = new StreamingStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.NULL_TYPE_NAME, maxlen)) {
            this.typeName = "null";
            this.type = java.sql.Types.NULL;
            this.signed = false;
            this.accessor = new StreamingStringValue(statement, this);
        } else if (matchesPrefix(obuffer, HiveThriftConstants.VOID_TYPE_NAME, maxlen)) {
            this.typeName = "void";
            this.type = java.sql.Types.NULL;
            this.signed = false;
            throw hivecon.exceptions.createException(7002, new String[] { position + "" });
        } else {
            throw hivecon.exceptions.createException(7002, new String[] { position + "" });
        }
        // Reached only after a branch that assigned an accessor, since the three failing branches
        // throw before this.
        this.setType(this.type);
    }

    /**
     * Chooses metadata and accessor from the enum index instead of a name buffer, so the numeric,
     * boolean, timestamp, decimal, char and date types get different accessor classes from the
     * name-based path, and types listed only here are described through the connection's type
     * table.
     */
    public ColumnDescriptor(int position, String table, String name, HiveThriftConstants.TypeIndex idx, HoneycombStatement statement, int precision, int scale) throws SQLException {
        HiveConnection hivecon = (HiveConnection)statement.baseConnection;
        this.tableName = table;
        this.name = name;
        this.label  = name;
        this.nullable = 1;
        switch (idx) {
        case INT_TYPE_INDEX:
            this.typeName = "int";
            this.type = java.sql.Types.INTEGER;
            this.accessor = new IntegerAccessor(statement, this);
            break;
        case BIGINT_TYPE_INDEX:
            this.typeName = "bigint";
            this.type = java.sql.Types.BIGINT;
            this.accessor = new BigIntColumn(statement, this);
            break;
        case SMALLINT_TYPE_INDEX:
            this.typeName = "smallint";
            this.type = java.sql.Types.SMALLINT;
            this.accessor = new SmallIntColumn(statement, this);
            break;
        case BOOLEAN_TYPE_INDEX:
            this.typeName = "boolean";
            this.type = java.sql.Types.BOOLEAN;
            this.signed = false;
            this.accessor = new BooleanArrayAccessor(statement, this);
            break;
        case TINYINT_TYPE_INDEX:
            this.typeName = "tinyint";
            this.type = java.sql.Types.TINYINT;
            this.accessor = new BinaryArrayValue(statement, this);
            break;
        case DOUBLE_TYPE_INDEX:
            this.typeName = "double";
            this.type = java.sql.Types.DOUBLE;
            this.accessor = new DoubleAccessor(statement, this);
            break;
        case FLOAT_TYPE_INDEX:
            this.typeName = "float";
            this.type = java.sql.Types.REAL;
            this.accessor = new FloatAccessor(statement, this);
            break;
        case BINARY_TYPE_INDEX:
            this.typeName = "binary";
            this.displaySize = this.precision = hivecon.getMaxBinarySize();
            this.type = hivecon.binaryDescribeSqlType;
            this.signed = false;
            // Unlike the name-based path, binary is accepted here with a blob accessor and the
            // connection's maximum binary size.
            this.accessor = new com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.BlobAccessor(statement, this);
            break;
        case STRING_TYPE_INDEX:
        case USER_DEFINED_TYPE_INDEX:
            // String and user-defined types both use the string entry of the type table, so both
            // are reported under the name string.
            this.setTypeByName("string", statement);
            break;
        case CHAR_TYPE_INDEX:
            this.typeName = "char";
            this.type = java.sql.Types.CHAR;
            this.caseSensitive = true;
            // Char with precision -1 defaults to 255 for both display size and precision.
            this.displaySize = this.precision = precision == -1 ? 255 : precision;
            this.signed = false;
            this.accessor = new ArrayValue(statement, this);
            break;
        case TIMESTAMP_TYPE_INDEX:
            this.typeName = "timestamp";
            this.type = java.sql.Types.TIMESTAMP;
            this.signed = false;
            this.accessor = new TimestampColumn(statement, this);
            break;
        case DECIMAL_TYPE_INDEX:
            this.typeName = "decimal";
            this.type = java.sql.Types.DECIMAL;
            // Same arithmetic as the name-based path: displaySize starts as the precision (38 for
            // -1) and is incremented, then incremented again when scale is positive, e.g.
            // precision 18 and scale 0 give 19.
            this.displaySize = this.precision = precision == -1 ? 38 : precision;
            this.displaySize++;
            this.scale = scale == -1 ? 38 : scale;
            if (this.scale > 0) {
                this.displaySize++;
            }
            this.accessor = new StringAccessor(statement, this);
            break;
        case NULL_TYPE_INDEX:
            this.typeName = "null";
            this.type = java.sql.Types.NULL;
            this.signed = false;
            this.accessor = new StreamingStringColumn(statement, this);
            break;
        case DATE_TYPE_INDEX:
            this.typeName = "date";
            this.type = java.sql.Types.DATE;
            this.signed = false;
            this.accessor = new StreamingStringColumn(statement, this);
            break;
        case ARRAY_TYPE_INDEX:
            // Array, map, struct and union columns are described by their own type-table entries
            // and get a StreamingStringColumn sized by that entry's precision.
            this.setTypeByName("array", statement);
            break;
        case MAP_TYPE_INDEX:
            this.setTypeByName("map", statement);
            break;
        case STRUCT_TYPE_INDEX:
            this.setTypeByName("struct", statement);
            break;
        case UNION_TYPE_INDEX:
            this.setTypeByName("union", statement);
            break;
        // Any index without its own case is reported as varchar, with precision -1 defaulting to
        // 65535.
        default:
            this.typeName = "varchar";
            this.type = java.sql.Types.VARCHAR;
            this.caseSensitive = true;
            this.displaySize = this.precision = precision == -1 ? 65535 : precision;
            this.signed = false;
            this.accessor = new ArrayValue(statement, this);
        }
        this.setType(this.type);
        // Runs after setType, only for timestamps on Spark connections whose major version is
        // above 1 or whose minor version is at least 5, e.g. 1.5 and 2.0 qualify but 1.4 does not;
        // it fixes display size and precision at 26 and scale at 6.
        if (this.type == java.sql.Types.TIMESTAMP && hivecon.isSpark && (hivecon.versionMajor > 1 || hivecon.versionMinor >= 5)) {
            this.displaySize = 26;
            this.precision = 26;
            this.scale = 6;
        }
    }
    /**
     * Copies case sensitivity, precision (also used as display size), SQL type and sign from the
     * connection's TypeInfo for name; the type passes through shortValue, and signed is true only
     * when unsignedAttribute is present and false, so a missing attribute leaves signed false.
     */
    private void setTypeByName(String name, HoneycombStatement statement) {
        HiveConnection hivecon = (HiveConnection)statement.baseConnection;
        TypeInfo tinfo = hivecon.typeInfos.getTypeInfo(name);
        this.typeName = name;
        this.caseSensitive = tinfo.caseSensitive;
        this.displaySize = this.precision = tinfo.precision;
        this.type = tinfo.dataType.shortValue();
        this.signed = tinfo.unsignedAttribute != null && !tinfo.unsignedAttribute;
        this.accessor = new StreamingStringColumn(statement, this, this.precision);
    }
}

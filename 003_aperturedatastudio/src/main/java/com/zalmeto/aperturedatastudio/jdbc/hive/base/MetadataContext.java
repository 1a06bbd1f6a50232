package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.Types;

/** One catalog request in progress: the metadata object, its connection and the request number. */
public class MetadataContext {
    public final BaseDatabaseMetaData metaData;
    public final BaseConnection connection;
    public final int type;

    public MetadataContext(BaseDatabaseMetaData metaData, BaseConnection connection, int type) {
        this.metaData = metaData;
        this.connection = connection;
        this.type = type;
    }

    private static ColumnCollection cols(Object... nameTypePairs) {
        ColumnCollection c = new ColumnCollection();
        for (int i = 0; i < nameTypePairs.length; i += 2) {
            int t = (Integer) nameTypePairs[i + 1];
            c.add(new ColumnMetadata((String) nameTypePairs[i], t, t == Types.VARCHAR ? "VARCHAR" : t == Types.SMALLINT ? "SMALLINT" : t == Types.BOOLEAN ? "BOOLEAN" : "INTEGER", t == Types.VARCHAR ? 128 : 10));
        }
        return c;
    }

    private static final int V = Types.VARCHAR, I = Types.INTEGER, S = Types.SMALLINT, B = Types.BOOLEAN;

    /** The columns the JDBC specification gives the result of a request. */
    public static ColumnCollection columnsOf(int type) {
        switch (type) {
            case 1: return cols("TABLE_CAT", V);
            case 2: return cols("TABLE_CAT", V, "TABLE_SCHEM", V, "TABLE_NAME", V, "TABLE_TYPE", V, "REMARKS", V, "TYPE_CAT", V,
                    "TYPE_SCHEM", V, "TYPE_NAME", V, "SELF_REFERENCING_COL_NAME", V, "REF_GENERATION", V);
            case 3: return cols("TABLE_SCHEM", V, "TABLE_CATALOG", V);
            case 4: return cols("TABLE_TYPE", V);
            case 13: return cols("TABLE_CAT", V, "TABLE_SCHEM", V, "TABLE_NAME", V, "COLUMN_NAME", V, "KEY_SEQ", S, "PK_NAME", V);
            case 15: return cols("TABLE_CAT", V, "TABLE_SCHEM", V, "TABLE_NAME", V, "COLUMN_NAME", V, "DATA_TYPE", I, "TYPE_NAME", V,
                    "COLUMN_SIZE", I, "BUFFER_LENGTH", I, "DECIMAL_DIGITS", I, "NUM_PREC_RADIX", I, "NULLABLE", I, "REMARKS", V,
                    "COLUMN_DEF", V, "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "CHAR_OCTET_LENGTH", I, "ORDINAL_POSITION", I,
                    "IS_NULLABLE", V, "SCOPE_CATALOG", V, "SCOPE_SCHEMA", V, "SCOPE_TABLE", V, "SOURCE_DATA_TYPE", S,
                    "IS_AUTOINCREMENT", V, "IS_GENERATEDCOLUMN", V);
            case 17: return cols("TYPE_NAME", V, "DATA_TYPE", I, "PRECISION", I, "LITERAL_PREFIX", V, "LITERAL_SUFFIX", V,
                    "CREATE_PARAMS", V, "NULLABLE", S, "CASE_SENSITIVE", B, "SEARCHABLE", S, "UNSIGNED_ATTRIBUTE", B,
                    "FIXED_PREC_SCALE", B, "AUTO_INCREMENT", B, "LOCAL_TYPE_NAME", V, "MINIMUM_SCALE", S, "MAXIMUM_SCALE", S,
                    "SQL_DATA_TYPE", I, "SQL_DATETIME_SUB", I, "NUM_PREC_RADIX", I);
            default: return new ColumnCollection();
        }
    }
}

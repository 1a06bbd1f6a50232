package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Maps the JDBC type code a source driver reports to the code the engine works with.
 */
public final class TypeMapper {

    private TypeMapper() {
    }

    /** The engine's JDBC code for a source type code (see ColumnType.jdbcCodeOf). */
    public static int mapSqlType(int sqlType) {
        return ColumnType.jdbcCodeOf(sqlType);
    }
}

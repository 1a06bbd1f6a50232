package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

import java.sql.Types;

/**
 * Facts about JDBC type codes.
 */
public final class TypeSupport {

    private TypeSupport() {
    }

    /** True for the types whose scale is a defined number (exact numerics and fractional-second types). */
    public static boolean scaleShouldBeNonNull(int jdbcType) {
        switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.sql.Types;

/**
 * Type rules of the metadata the driver reports.
 */
public final class TypeUtil {

    private TypeUtil() {
    }

    /**
     * Whether DECIMAL_DIGITS of a column of the java.sql.Types code has a value: the exact numeric
     * types (scale) and the time types (digits of the fraction of a second); null for the others.
     */
    public static boolean scaleShouldBeNonNull(int sqlType) {
        switch (sqlType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }
}

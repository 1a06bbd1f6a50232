package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import java.sql.JDBCType;

/**
 * The SQL types of the service's data types.
 */
public class RightNowTypes {

    /** The SQL name of a java.sql.Types code, e.g. 12 gives VARCHAR; null for an unknown code. */
    public static String getTypeName(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

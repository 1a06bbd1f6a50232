package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The SQL names of the java.sql.Types codes and back.
 */
public class SqlTypeNames {

    /** The name of the type code, e.g. 12 gives VARCHAR; null for an unknown code. */
    public static String nameOf(int type) {
        try {
            return JDBCType.valueOf(type).getName();
        }
        catch(IllegalArgumentException e) {
            return null;
        }
    }

    public static String typeName(int type) {
        return nameOf(type);
    }

    /** The type code of the name (case ignored); OTHER for an unknown name. */
    public static int getTypeCode(String name) {
        if(name == null)
            return Types.OTHER;
        String key = name.trim().toUpperCase();
        if(key.equals("INT"))
            return Types.INTEGER;
        if(key.equals("DEC"))
            return Types.DECIMAL;
        if(key.equals("CHARACTER"))
            return Types.CHAR;
        if(key.equals("DATETIME"))
            return Types.TIMESTAMP;
        try {
            return JDBCType.valueOf(key).getVendorTypeNumber();
        }
        catch(IllegalArgumentException e) {
            return Types.OTHER;
        }
    }
}

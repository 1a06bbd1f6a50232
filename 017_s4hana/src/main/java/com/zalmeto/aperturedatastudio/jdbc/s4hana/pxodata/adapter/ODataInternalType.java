package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/** The SQL type that an EDM primitive type maps to. */
public final class ODataInternalType {
    private static final Map<String, ODataInternalType> BY_EDM_NAME = new HashMap<>();

    static {
        add(Types.VARCHAR, "String", "Guid");
        add(Types.BOOLEAN, "Boolean");
        add(Types.TINYINT, "Byte", "SByte");
        add(Types.SMALLINT, "Int16");
        add(Types.INTEGER, "Int32");
        add(Types.BIGINT, "Int64");
        add(Types.DECIMAL, "Decimal");
        add(Types.REAL, "Single");
        add(Types.DOUBLE, "Double");
        add(Types.DATE, "Date");
        add(Types.TIME, "Time", "TimeOfDay");
        add(Types.TIMESTAMP, "DateTime", "DateTimeOffset");
        add(Types.VARBINARY, "Binary");
    }

    private final String edmName;
    private final int sqlType;

    private ODataInternalType(String edmName, int sqlType) {
        this.edmName = edmName;
        this.sqlType = sqlType;
    }

    private static void add(int sqlType, String... edmNames) {
        for (String edmName : edmNames) {
            BY_EDM_NAME.put(edmName, new ODataInternalType(edmName, sqlType));
        }
    }

    /**
     * @param edmName the name of an EDM primitive type without its namespace, e.g. "Int32"
     * @return the internal type, or null when the EDM type is not supported
     */
    public static ODataInternalType forEdmName(String edmName) {
        return BY_EDM_NAME.get(edmName);
    }

    /** @return the name of the EDM primitive type without its namespace, e.g. "Int32" */
    public String getEdmName() {
        return edmName;
    }

    /** @return the java.sql.Types code */
    public int getSqlType() {
        return sqlType;
    }
}

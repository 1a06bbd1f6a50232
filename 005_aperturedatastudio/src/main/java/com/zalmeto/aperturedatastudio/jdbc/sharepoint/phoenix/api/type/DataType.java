package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A data type of the driver: its name, type code, java.sql.Types code and the converter of its
 * values. Each type is registered under its name, which is how persisted fields find their type.
 */
public class DataType {
    private static final Map<String, DataType> BY_NAME = new ConcurrentHashMap<>();

    private final String typeName;
    private final int typeCode;
    private final int sqlType;
    private final Object converter;

    public DataType(String typeName, int typeCode, int sqlType, Object converter) {
        this.typeName = typeName;
        this.typeCode = typeCode;
        this.sqlType = sqlType;
        this.converter = converter;
        BY_NAME.put(typeName, this);
    }

    /** The type registered under the name, or null. */
    public static DataType forName(String typeName) {
        return typeName == null ? null : BY_NAME.get(typeName);
    }

    public String getTypeName() {
        return typeName;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public int getSqlType() {
        return sqlType;
    }

    public Object getConverter() {
        return converter;
    }
}

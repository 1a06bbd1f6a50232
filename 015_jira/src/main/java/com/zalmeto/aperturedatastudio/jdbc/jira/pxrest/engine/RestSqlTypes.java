package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonDataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;

import java.sql.Types;

/**
 * The SQL engine's types of the REST columns: one per type of the part's JsonDataType, under the
 * same name and number, made by its SQL type code.
 */
public class RestSqlTypes extends TypeFactory<BaseColumnType> {
    public static final RestSqlTypes INSTANCE = new RestSqlTypes();

    private RestSqlTypes() {
        JsonDataType types = JsonDataType.INSTANCE;
        for (int i = 0; i < types.size(); i++) {
            TypeInfo t = types.getType(i);
            String name = t.getName();
            switch (t.getTypeCode()) {
                case Types.BIGINT: newBigInt(i, name, name, null, null); break;
                case Types.INTEGER: newInteger(i, name, name, null, null); break;
                case Types.SMALLINT: newSmallInt(i, name, name, null, null); break;
                case Types.TINYINT: newTinyInt(i, name, name, null, null); break;
                case Types.BIT: newBit(i, name, name, null, null); break;
                case Types.BOOLEAN: newBoolean(i, name, name, null, null); break;
                case Types.DOUBLE: newDouble(i, name, name, null, null); break;
                case Types.FLOAT: newFloat(i, name, name, null, null); break;
                case Types.REAL: newReal(i, name, name, null, null); break;
                case Types.DECIMAL:
                case Types.NUMERIC: newDecimal(i, name, name, null, t.getPrecision(), t.getDefaultScale(), null); break;
                case Types.DATE: newDate(i, name, name, null, null); break;
                case Types.TIME: newTime(i, name, name, null, t.getDefaultScale(), null); break;
                case Types.TIMESTAMP: newTimestamp(i, name, name, null, t.getDefaultScale(), null); break;
                case Types.CHAR: newChar(i, name, name, null, CollationRegistry.getBinaryCollation(), t.getDefaultLength(), null); break;
                case Types.NVARCHAR: newNVarChar(i, name, name, null, CollationRegistry.getBinaryCollation(), t.getDefaultLength(), null); break;
                case Types.LONGVARCHAR: newLongVarChar(i, name, name, null, CollationRegistry.getBinaryCollation(), t.getDefaultLength(), null); break;
                case Types.BINARY: newBinary(i, name, name, null, t.getDefaultLength(), null); break;
                case Types.VARBINARY: newVarBinary(i, name, name, null, t.getDefaultLength(), null); break;
                case Types.LONGVARBINARY: newLongVarBinary(i, name, name, null, t.getDefaultLength(), null); break;
                default: newVarChar(i, name, name, null, CollationRegistry.getBinaryCollation(), t.getDefaultLength(), null); break;
            }
        }
    }

    @Override
    public BaseColumnType getDefaultString(RestSession session) {
        return getTypeByExternalNativeName(JsonDataType.INSTANCE.getStringType(null).getName());
    }

    @Override
    public BaseColumnType getDefaultInteger(RestSession session) {
        return getTypeByExternalNativeName("Integer");
    }

    @Override
    public BaseColumnType getDefaultJSON(RestSession session) {
        return getTypeByExternalNativeName(JsonDataType.JSON_TYPE_NAME);
    }
}

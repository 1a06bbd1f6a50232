package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import java.sql.Types;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataTypeMapper;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.TypeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;

/**
 * The SQL engine's types of the OData properties: one per type of the part's ODataTypeMapper, under
 * the same id and name, of the engine's kind for its SQL type.
 */
public class ODataSqlTypes extends TypeFactory<BaseColumnType>
{
    public static final ODataSqlTypes INSTANCE = new ODataSqlTypes(new ODataTypeMapper(TypeDefaults.defaults()));

    private final BaseColumnType string;
    private final BaseColumnType integer;

    private ODataSqlTypes(ODataTypeMapper types)
    {
        for (int id = 0; id < types.getCount(); id++)
        {
            TypeDescriptor type = types.getType(id);
            String name = type.getExternalName();
            long length = Math.min(type.descriptor.length, 65535L);
            switch (type.getSqlType())
            {
                case Types.INTEGER: newInteger(id, name, name, null, null); break;
                case Types.TINYINT: newTinyInt(id, name, name, null, null); break;
                case Types.SMALLINT: newSmallInt(id, name, name, null, null); break;
                case Types.BIGINT: newBigInt(id, name, name, null, null); break;
                case Types.DECIMAL: newDecimal(id, name, name, null, 38, 10, null); break;
                case Types.DOUBLE: newDouble(id, name, name, null, null); break;
                case Types.REAL: newReal(id, name, name, null, null); break;
                case Types.BOOLEAN: case Types.BIT: newBoolean(id, name, name, null, null); break;
                case Types.DATE: newDate(id, name, name, null, null); break;
                case Types.TIME: newTime(id, name, name, null, 3, null); break;
                case Types.TIMESTAMP: newTimestamp(id, name, name, null, 3, null); break;
                case Types.BINARY: case Types.VARBINARY: newVarBinary(id, name, name, null, length, null); break;
                default: newVarChar(id, name, name, null, CollationRegistry.getBinaryCollation(), length, null); break;
            }
        }
        string = getType(types.stringType.getNativeType());
        integer = getType(types.int32Type.getNativeType());
    }

    @Override
    public BaseColumnType getDefaultString(RestSession session)
    {
        return string;
    }

    @Override
    public BaseColumnType getDefaultInteger(RestSession session)
    {
        return integer;
    }

    @Override
    public BaseColumnType getDefaultJSON(RestSession session)
    {
        return string;
    }
}

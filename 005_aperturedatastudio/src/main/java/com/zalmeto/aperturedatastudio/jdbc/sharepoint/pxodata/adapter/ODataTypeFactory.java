package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;
import org.apache.olingo.odata2.api.edm.EdmException;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * The driver types of the EDM primitive types, registered under the EDM type name (e.g.
 * "Edm.String"), which is also their native name in the meta file. Enum types read as strings.
 * Type codes: 1 string, 11 binary, 16 guid; the others are numbered after them.
 */
public class ODataTypeFactory implements TypeFactory {
    /** Every filter operation is allowed. */
    public static final int ALL_FILTER_FLAGS = 1023;

    protected final Map<String, InternalType> types = new HashMap<>();
    public final InternalType stringType;

    public ODataTypeFactory() {
        stringType = add("Edm.String", 1, Types.VARCHAR, EdmPrimitiveTypeKind.String, String.class, 0, 0);
        add("Edm.Boolean", 2, Types.BOOLEAN, EdmPrimitiveTypeKind.Boolean, Boolean.class, 1, 0);
        add("Edm.Byte", 3, Types.SMALLINT, EdmPrimitiveTypeKind.Byte, Short.class, 3, 0);
        add("Edm.SByte", 4, Types.TINYINT, EdmPrimitiveTypeKind.SByte, Byte.class, 3, 0);
        add("Edm.Int16", 5, Types.SMALLINT, EdmPrimitiveTypeKind.Int16, Short.class, 5, 0);
        add("Edm.Int32", 6, Types.INTEGER, EdmPrimitiveTypeKind.Int32, Integer.class, 10, 0);
        add("Edm.Int64", 7, Types.BIGINT, EdmPrimitiveTypeKind.Int64, Long.class, 19, 0);
        add("Edm.Single", 8, Types.REAL, EdmPrimitiveTypeKind.Single, Float.class, 7, 0);
        add("Edm.Double", 9, Types.DOUBLE, EdmPrimitiveTypeKind.Double, Double.class, 15, 0);
        add("Edm.Decimal", 10, Types.DECIMAL, EdmPrimitiveTypeKind.Decimal, BigDecimal.class, 0, 0);
        add("Edm.Binary", 11, Types.VARBINARY, EdmPrimitiveTypeKind.Binary, byte[].class, 0, 0);
        add("Edm.Date", 12, Types.DATE, EdmPrimitiveTypeKind.Date, Date.class, 10, 0);
        add("Edm.TimeOfDay", 13, Types.TIME, EdmPrimitiveTypeKind.TimeOfDay, Time.class, 8, 0);
        add("Edm.DateTimeOffset", 14, Types.TIMESTAMP, EdmPrimitiveTypeKind.DateTimeOffset, Timestamp.class, 0, 0);
        add("Edm.DateTime", 15, Types.TIMESTAMP, null, Timestamp.class, 0, 0);
        add("Edm.Guid", 16, Types.VARCHAR, EdmPrimitiveTypeKind.Guid, String.class, 36, 0);
        add("Edm.Time", 17, Types.TIME, null, Time.class, 8, 0);
    }

    /** Registers a type: its name, codes, EDM kind, JDBC class and default precision or length. */
    protected InternalType add(String name, int typeCode, int sqlType, EdmPrimitiveTypeKind kind, Class<?> jdbcClass,
                               int precision, int scale) {
        DataType dataType = new DataType(name, typeCode, sqlType, new ValueConverter(kind, jdbcClass));
        InternalType type = new InternalType(dataType, 0, precision, scale, ALL_FILTER_FLAGS);
        types.put(name, type);
        return type;
    }

    /** The type registered under the name, or null. */
    public InternalType getTypeByExternalNativeName(String name) {
        return types.get(name);
    }

    @Override
    public InternalType mapEdmTypeToInternalType(org.apache.olingo.odata2.api.edm.EdmType edmType) {
        try {
            if (edmType.getKind() != org.apache.olingo.odata2.api.edm.EdmTypeKind.SIMPLE) {
                return null;
            }
            return types.get("Edm." + edmType.getName());
        } catch (EdmException e) {
            return null;
        }
    }

    @Override
    public InternalType mapOData4EdmTypeToInternalType(org.apache.olingo.commons.api.edm.EdmType edmType) {
        if (edmType.getKind() == EdmTypeKind.ENUM) {
            return stringType;
        }
        if (edmType.getKind() != EdmTypeKind.PRIMITIVE) {
            return null;
        }
        return types.get(edmType.getFullQualifiedName().getFullQualifiedNameAsString());
    }
}

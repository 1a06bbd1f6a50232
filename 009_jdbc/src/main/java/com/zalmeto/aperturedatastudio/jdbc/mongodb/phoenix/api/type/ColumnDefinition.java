package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * The attributes a TypeFactory builds a column type from: native id and names, accessor, data
 * type, engine type and the definition string (type arguments or a profile).
 */
public class ColumnDefinition {

    final int nativeTypeId;
    final String internalName;
    final String externalName;
    final TypeAccessor<?, ?, ?> accessor;
    final DataType dataType;
    final SqlTypes typeInfo;
    private final String definitionString;

    public ColumnDefinition(int nativeTypeId, String internalName, String externalName, TypeAccessor<?, ?, ?> accessor,
            DataType dataType, SqlTypes typeInfo, String definitionString) {
        this.nativeTypeId = nativeTypeId;
        this.internalName = internalName;
        this.externalName = externalName;
        this.accessor = accessor;
        this.dataType = dataType;
        this.typeInfo = typeInfo;
        this.definitionString = definitionString;
    }

    /** The internal native name. */
    public String getName() {
        return internalName;
    }

    /** The definition string; empty when none was given. */
    public String getDefinitionString() {
        return definitionString == null ? "" : definitionString;
    }
}

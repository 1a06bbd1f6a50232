package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.DataDescriptor;

/** What a type is made from: its ids and names, the module handling its values, and its storage. */
public class TypeOptions
{
    final int nativeType;
    final String internalName;
    final String externalName;
    final TypeModule<?, ?, ?> module;
    final TypeKind kind;
    final DataDescriptor descriptor;
    final String remarks;

    public TypeOptions(int nativeType, String internalName, String externalName, TypeModule<?, ?, ?> module,
                       TypeKind kind, DataDescriptor descriptor, String remarks)
    {
        this.nativeType = nativeType;
        this.internalName = internalName;
        this.externalName = externalName;
        this.module = module;
        this.kind = kind;
        this.descriptor = descriptor;
        this.remarks = remarks;
    }
}

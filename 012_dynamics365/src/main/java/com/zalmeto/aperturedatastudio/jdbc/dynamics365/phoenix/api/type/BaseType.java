package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types.DataDescriptor;

/** A data type of the driver, as built by a TypeRegistry. */
public class BaseType
{
    protected final TypeRegistry<?> registry;
    public final DataDescriptor descriptor;
    public final TypeKind kind;
    private final int nativeType;
    private final String internalName;
    private final String externalName;
    private final TypeModule<?, ?, ?> module;

    public BaseType(TypeRegistry<?> registry, TypeOptions options)
    {
        this.registry = registry;
        this.descriptor = options.descriptor;
        this.kind = options.kind;
        this.nativeType = options.nativeType;
        this.internalName = options.internalName;
        this.externalName = options.externalName;
        this.module = options.module;
    }

    public int getNativeType()
    {
        return nativeType;
    }

    /** The driver's own code for the type, the same as its native type id. */
    public int getTypeCode()
    {
        return nativeType;
    }

    public String getInternalName()
    {
        return internalName;
    }

    public String getExternalName()
    {
        return externalName;
    }

    public TypeModule<?, ?, ?> getModule()
    {
        return module;
    }

    public int getSqlType()
    {
        return kind.getSqlType();
    }

    /** Length in characters or bytes, or numeric precision. */
    public long getPrecision()
    {
        return descriptor.length;
    }

    /** The module handling the type's values. */
    public ValueAccessor getAccessor()
    {
        return (ValueAccessor) module;
    }

    public ValueAccessor getValueAccessor()
    {
        return (ValueAccessor) module;
    }

    /** The OData kind of the type: its type code. */
    public int getKind()
    {
        return nativeType;
    }

    /** The category of the type: its SQL type. */
    public int getCategory()
    {
        return getSqlType();
    }

    public boolean isJson()
    {
        return "JSON".equalsIgnoreCase(internalName);
    }
}

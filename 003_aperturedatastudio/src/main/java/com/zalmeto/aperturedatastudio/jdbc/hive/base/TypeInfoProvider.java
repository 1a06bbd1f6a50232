package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** Describes the server's types by name, for the columns a server reports by type name only. */
public abstract class TypeInfoProvider {
    public abstract TypeInfo getTypeInfo(String typeName);
}

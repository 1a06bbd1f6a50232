package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A package (schema) of tables. */
public interface MetaPackage
{
    int getObjectCount();

    Metadata getMetaObject(int index);

    /** The table of the name, or null. */
    Metadata getMetaObject(String name);
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * An object of a schema, such as a table.
 */
public interface MetaObjectBase
{
    String getName();
}

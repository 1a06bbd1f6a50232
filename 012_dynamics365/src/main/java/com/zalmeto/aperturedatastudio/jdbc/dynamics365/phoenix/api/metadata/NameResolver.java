package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** Gives the SQL name of a metadata object. */
public interface NameResolver
{
    String resolve(Object metadataObject);
}

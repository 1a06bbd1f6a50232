package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** A property reached from a table, through the complex properties that hold it. */
public interface PropertyPath
{
    String getName();

    /** The table (entity set) the property belongs to. */
    Metadata getMetaOwner();

    /** The complex property that holds this one, or null at the top level. */
    ComplexPath getParentPath();
}

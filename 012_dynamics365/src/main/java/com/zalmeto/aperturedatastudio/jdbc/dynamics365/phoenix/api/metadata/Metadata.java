package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

/** The description of a table: its name and its fields. */
public interface Metadata
{
    String getName();

    int getFieldCount();

    ColumnMetadata getField(int index);

    /** The metadata the table was loaded with. */
    MetaModel getMetaData();

    /** The references (navigations) of the table to related tables. */
    int getReferenceCount();

    MetaReference getReference(int index);
}

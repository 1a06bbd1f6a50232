package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.Schema;

/**
 * A schema of a REST database.
 */
public class MetaPackage extends Schema
{
    private final RestDatabase database;

    public MetaPackage(RestDatabase database)
    {
        this.database = database;
    }

    @Override
    public MetadataFactory getFactory()
    {
        return database;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaItem;

/**
 * A schema of a database: its tables, and the database that made them.
 */
public abstract class Schema extends MetaItem
{
    private boolean isDefault;

    public abstract MetadataFactory getFactory();

    /**
     * The database, as its factory.
     */
    public MetadataFactory getDatabase()
    {
        return getFactory();
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }
}

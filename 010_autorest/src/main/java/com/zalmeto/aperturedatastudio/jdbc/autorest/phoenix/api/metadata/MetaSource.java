package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * Where a connection's metadata comes from and is kept; a cloud source keeps it in the cloud
 * database.
 */
public class MetaSource
{
    private final boolean cloud;

    public MetaSource(boolean cloud)
    {
        this.cloud = cloud;
    }

    public boolean isCloud()
    {
        return cloud;
    }
}

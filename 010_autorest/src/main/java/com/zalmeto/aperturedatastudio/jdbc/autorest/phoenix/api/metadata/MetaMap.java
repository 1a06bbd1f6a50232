package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.MetadataFactory;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ProfileBase;

/**
 * A connection's metadata: the database it loaded and the profile its configuration names.
 */
public class MetaMap
{
    private final ConnectionContext connection;
    private final MetadataFactory database;
    private ProfileBase profile;

    public MetaMap(ConnectionContext connection, MetadataFactory database)
    {
        this.connection = connection;
        this.database = database;
    }

    public ConnectionContext getConnection()
    {
        return connection;
    }

    public MetadataFactory getDatabase()
    {
        return database;
    }

    public void setProfile(ProfileBase profile)
    {
        this.profile = profile;
    }
}

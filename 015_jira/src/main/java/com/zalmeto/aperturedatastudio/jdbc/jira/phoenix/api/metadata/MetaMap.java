package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativeDatabase;

/** The loaded metadata of a session: the native database, and the connection properties it sets. */
public class MetaMap extends PagingInfo
{
    private final NativeDatabase database;

    public MetaMap(NativeDatabase database)
    {
        super(database.getJsonHelper());
        this.database = database;
    }

    public NativeDatabase getDatabase()
    {
        return database;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;

/** The catalog of a Dynamics 365 connection, with the version of the service it describes. */
public class Dynamics365MetaData extends MetaDatabase
{
    private final String databaseVersion;

    public Dynamics365MetaData(String databaseVersion)
    {
        this.databaseVersion = databaseVersion;
    }

    public String getDatabaseVersion()
    {
        return databaseVersion;
    }
}

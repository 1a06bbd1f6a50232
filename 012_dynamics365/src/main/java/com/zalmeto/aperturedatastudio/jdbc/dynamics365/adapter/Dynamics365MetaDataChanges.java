package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

/** What RetrieveMetadataChanges reported: the new version stamp and whether entities changed or went. */
public class Dynamics365MetaDataChanges
{
    private String serverVersionStamp;
    private boolean entityMetadataChanged;
    private boolean entityMetadataDeleted;

    public void setServerVersionStamp(String serverVersionStamp)
    {
        this.serverVersionStamp = serverVersionStamp;
    }

    public void setEntityMetadataChanged(boolean entityMetadataChanged)
    {
        this.entityMetadataChanged = entityMetadataChanged;
    }

    public void setEntityMetadataDeleted(boolean entityMetadataDeleted)
    {
        this.entityMetadataDeleted = entityMetadataDeleted;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaModel;

/**
 * Loads the metadata of a connection's packages for a session, then lets the session finish it.
 * The audit fields (who and when a row was made or changed) are named by the driver.
 */
public class MetadataInitializer implements MetaModel
{
    private final List<ODataMetaPackage> packages;
    private final Set<String> auditFields;

    public MetadataInitializer(List<ODataMetaPackage> packages, Set<String> auditFields)
    {
        this.packages = packages;
        this.auditFields = new HashSet<>(auditFields);
    }

    @Override
    public int getPackageCount()
    {
        return packages.size();
    }

    @Override
    public ODataMetaPackage getPackage(int index)
    {
        return packages.get(index);
    }

    public boolean isAuditField(String fieldName)
    {
        return auditFields.contains(fieldName);
    }

    public void initialize(ODataSession session)
    {
        for (ODataMetaPackage metaPackage : packages)
        {
            metaPackage.load(session);
            for (ODataMetadataSet table : metaPackage.getTables())
                table.setMetaData(this);
        }
        session.postInitializeMetadata(this);
    }
}

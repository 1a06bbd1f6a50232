/*
 * Native metadata adapter for Snowflake sessions. On initialisation it publishes a single catalog
 * named NATIVE. It reports expected version 0, no row-id column and no database version, and
 * derives only the adapter version, from the driver version string.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.List;

public class SnowflakeMetaData extends NativeMetadataAdapter
{
    
    public SnowflakeMetaData(MetaDatabase metaDatabase, AbstractDriver factory,
            ConnectionOptions options) {
        super(metaDatabase, factory, options);
    }

    @Override
    protected void initializeNativeMetaData(AbstractPhoenixSession session)
    {
        // The list always holds exactly one catalog, which setPackages receives as the whole set.
        List<NativeCatalog> catalogs = new ArrayList<>();

        NativeCatalog nc = new NativeCatalog(this);
        nc.setName("NATIVE");
        catalogs.add(nc);
        
        setPackages(catalogs);
    }

    @Override
    public int getExpectedVersion() {
        return 0;
    }

    @Override
    public String getRowIdColumnName()
            {
        return null;
    }
    
    @Override
    public String getDatabaseVersion() {
        return null;
    }
    
    @Override
    public String getNativeAdapterVersion()
    {
        // Last dot-separated part of the driver version, without any parenthesized suffix
        String s = factory.getDriverVersion().trim().split("\\(")[0];
        int length = s.length();
        return s.substring(s.lastIndexOf(".") + 1, length);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * A disabled TableCache built with null settings. Both refresh and doRefresh do nothing,
 * isEnabled, markDirtyIfEnabled and isForTable answer false, and getState, getCacheName and
 * buildSetCacheSql answer null.
 */
class NullCacheState extends TableCache
{

    NullCacheState()
    {
        // No settings are passed to TableCache.
        super(null);
    }


    /**
     * Does nothing
     */
    @Override
    public void refresh(Session s, int cause, int mode) throws SqlException
    {
    }


    /**
     * Also empty, so a call that bypasses refresh loads nothing either.
     */
    @Override
    void doRefresh(Session s, int cause, int mode) throws SqlException
    {
    }


    /**
     * Returns <code>false</code>, this cache is disabled
     */
    @Override
    public boolean isEnabled()
    {
        return false;
    }


    /**
     * Since this cache is never enabled, nothing is ever marked dirty.
     */
    @Override
    public boolean markDirtyIfEnabled()
    {
        return false;
    }


    @Override
    public CacheState getState()
    {
        return null;
    }


    @Override
    public String getCacheName(ColumnCatalog harp)
    {
        return null;
    }


    @Override
    String buildSetCacheSql(ColumnCatalog harp)
    {
        return null;
    }


    /**
     * Matches no column catalog, so this cache never claims a table.
     */
    @Override
    public boolean isForTable(ColumnCatalog harp)
    {
        return false;
    }
}

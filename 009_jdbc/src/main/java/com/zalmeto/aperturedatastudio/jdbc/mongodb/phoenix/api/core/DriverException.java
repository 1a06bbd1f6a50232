package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

/**
 * Base of the refreshers of a cached table: it keeps the cache definition and where loading
 * stands (the fetch phase and the server time of the last refresh).
 */
public abstract class DriverException
{
    protected final CacheDefinition definition;
    protected final RefreshPolicy fetchState = new RefreshPolicy();

    protected DriverException(CacheDefinition definition)
    {
        this.definition = definition;
    }

    public CacheDefinition getDefinition()
    {
        return definition;
    }

    /** Loads or refreshes the cache for the cause (CacheDefinition.CAUSE_*) in the refresh mode. */
    abstract void refreshCache(SqlSession session, int cause, int mode) throws SqlException;

    /** Marks the cache as loaded at the current time without reading the source. */
    public void skipRefresh(SqlSession session, int cause, int mode) throws SqlException
    {
        fetchState.phase = 1;
        fetchState.lastRefresh = System.currentTimeMillis();
    }

    public boolean isCacheActive()
    {
        return definition != null && definition.enabled;
    }

    /** Not loaded yet, or older than the refresh interval. */
    public boolean isCacheStale()
    {
        if (fetchState.phase != 1 && fetchState.phase != 4)
        {
            return true;
        }
        return System.currentTimeMillis() - fetchState.lastRefresh > definition.getEffectiveRefreshInterval() * 60000L;
    }

    /** The loading state of the cache. */
    public RefreshPolicy getRefreshPolicy()
    {
        return fetchState;
    }

    /** The CREATE CACHE statement of the definition for the table. */
    public String getSqlText(BaseTable table)
    {
        return definition.toCreateSql(table.getName().getName());
    }

    String getDropSql(BaseTable table)
    {
        return "DROP CACHE ON " + table.getName().getName();
    }

    /** Whether the definition caches the table. */
    public boolean isApplicable(BaseTable table)
    {
        return definition != null && definition.table != null && definition.table.getName().equals(table.getName().getName());
    }
}

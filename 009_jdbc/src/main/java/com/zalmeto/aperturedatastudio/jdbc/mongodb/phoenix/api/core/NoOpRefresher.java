/*
 * Stands in as a refresher that never loads or refreshes anything. Each override does nothing or
 * returns false or null, so the cache reports itself inactive and never stale and yields no create
 * or drop SQL.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

/**
 * Refresher that does nothing.
 */
class NoOpRefresher extends DriverException
{
    NoOpRefresher()
    {
        // No definition is passed, so none of the overrides here reads one.
        super(null);
    }

    @Override
    public void skipRefresh(
        SqlSession session,
        int cause,
        int mode)
        throws SqlException
    {
    }

    @Override
    void refreshCache(
        SqlSession session,
        int cause,
        int mode)
        throws SqlException
    {
    }

    @Override
    public boolean isCacheActive()
    {
        return false;
    }

    @Override
    public boolean isCacheStale()
    {
        return false;
    }

    @Override
    public RefreshPolicy getRefreshPolicy()
    {
        // Returns null rather than a policy object.
        return null;
    }

    @Override
    public String getSqlText(BaseTable table)
    {
        return null;
    }

    @Override
    String getDropSql(BaseTable table)
    {
        return null;
    }

    @Override
    public boolean isApplicable(BaseTable table)
    {
        return false;
    }
}

/*
 * Loads and refreshes a local cache table from its remote source by writing fetched rows into the
 * cache context's temp table. refreshCache does a first load when the fetch phase is neither 1 nor
 * 4. Otherwise it dispatches on the adapter's actual refresh mode to an append, incremental, full
 * or one-trip refresh. Each path fills a fresh RefreshOptions, and runLoad copies those options
 * onto the shared ScanPlan, inserts every fetched row and sets the phase to 1, so the next call
 * takes the refresh branch. fetchState.lastRefresh carries the server time from one refresh to the
 * next.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FieldSpec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.CacheBinding;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ScanPlan;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;

import java.util.logging.Level;

/**
 * Implementation of the {@link DriverException} that actively refreshes the cache according to
 * its refresh mode.
 */
public class CacheRefresher extends DriverException
{
    /** Query context used to load the cache */
    private final ScanPlan cacheContext;

    /** The context's own cache mode, recorded before the first load replaces it */
    private Integer ownCacheMode;

    /**
     * Settings for a single load, created new for each load so unset fields stay false, 0 or null.
     * runLoad copies reloadAll and clearFirst to the query, initialized to forUpdate, previousTime
     * to rowLimit and queryPlan through applySpec; stopWhenExists is read only inside the row
     * loop.
     */
    private static class RefreshOptions
    {
        boolean reloadAll;
        boolean clearFirst;
        boolean initialized;
        boolean stopWhenExists;
        long previousTime;
        FieldSpec queryPlan;
    }

    public CacheRefresher(
        CacheDefinition m,
        ScanPlan cacheContext)
    {
        super(m);
        this.cacheContext = cacheContext;
    }

    @Override
    void refreshCache(
        SqlSession session,
        int cause,
        int mode)
        throws SqlException
    {
        boolean debugEnabled = session.logger.isLoggable(Level.FINER);
        if ((fetchState.phase == 1) || (fetchState.phase == 4))
        {
            int actualRefreshMode;

            // The adapter turns the requested mode into the mode actually used, and that result,
            // not the definition's own mode, drives the switch below.
            actualRefreshMode = session.apiFor(definition.table).getActualRefreshMode(mode, definition);

            if (debugEnabled)
            {
                String causeString;

                switch (cause)
                {
                    case CacheDefinition.CAUSE_FIRST_USE:
                        causeString = "implicit from first use";
                        break;
                    case CacheDefinition.CAUSE_CONNECT:
                        causeString = "implicit from connect";
                        break;
                    // Any cause other than first use or connect is logged as explicit,
                    // CAUSE_EXPLICIT included.
                    default:
                        causeString = "explicit from command";
                        break;
                }

                session.logger.finer("CACHEREFRESH(" + definition.table.getName()
                    + ") CAUSE: " + causeString +
                    " MODE: " + actualRefreshMode);
            }

            switch (actualRefreshMode)
            {
                case CacheDefinition.REFRESH_MODE_APPEND:
                    refreshAppend(session);
                    break;
                case CacheDefinition.REFRESH_MODE_INCREMENTAL:
                    refreshIncremental(session);
                    break;
                case CacheDefinition.REFRESH_MODE_FULL:
                    loadCache(session);
                    break;
                // AUTO and any unrecognised mode both fall through to the one-trip refresh.
                case CacheDefinition.REFRESH_MODE_AUTO:
                default:
                    refreshOneTrip(session);
                    break;
            }
        }
        else
        {
            if (debugEnabled)
            {
                session.logger.finer("CACHEINIT(" + definition.table.getName() + ")");
            }

            // Phase 0 means the last load failed before runLoad ran, for example in clearData, so
            // this path reloads from scratch.
            loadCache(session);
        }
    }

    private void loadCache(SqlSession session)
        throws SqlException
    {
        RefreshOptions opts;
        AbstractDataAdapter table;
        long serverTime;

        table = session.apiFor(definition.table);

        opts = new RefreshOptions();

        if (definition.table.getMetaNative().canDoOrderBy())
        {
            ColumnMetadata2[] pkCols;

            // Within this class, phase stays 2 only when a load begun here did not reach the end
            // of runLoad. A retry then keeps the rows already loaded and stops at the first row
            // whose key is already cached.
            if ((fetchState.phase == 2) && (fetchState.lastRefresh != 0))
            {
                // Note that we are doing an incremental fetch so we cannot drop the cache!
                opts.stopWhenExists = true;
                fetchState.phase = 3;
            }

            else
            {
                // The server time is read before the clear and the load, so rows that change
                // during the load fall after lastRefresh.
                serverTime = table.getServerTime();
                // Phase 0 is set before the clear, so if clearData throws the next call does a
                // full load again.
                fetchState.phase = 0;
                cacheContext.tempTable.clearData(session);

                fetchState.lastRefresh = serverTime;
                fetchState.phase = 2;
            }

            pkCols = definition.table.getPrimaryKeyColumns();

            // The first primary key column drives the FieldSpec, so a table that can order results
            // is expected to have at least one key column.
            opts.queryPlan = new FieldSpec(pkCols[0], opts.stopWhenExists, false);
        }
        else
        {
            // Without ordering support a partial load cannot be resumed, so the cache is always
            // cleared and refilled.
            serverTime = table.getServerTime();
            fetchState.phase = 0;
            cacheContext.tempTable.clearData(session);

            fetchState.lastRefresh = serverTime;
            fetchState.phase = 3;
        }

        runLoad(session, opts);
    }

    private void refreshIncremental(SqlSession session)
        throws SqlException
    {
        RefreshOptions opts;
        long serverTime;
        AbstractDataAdapter table;

        table = session.apiFor(definition.table);
        // The time is taken before deletions are processed and rows loaded. lastRefresh is only
        // advanced once runLoad returns, so a failed load is retried from the same point.
        serverTime = table.getServerTime();
        // Rows deleted remotely since lastRefresh are removed from the temp table under the
        // query's filter before new rows are fetched.
        cacheContext.tempTable.processDeletedRows(session, cacheContext.query.getFilter(), fetchState.lastRefresh);

        opts = new RefreshOptions();
        opts.previousTime = fetchState.lastRefresh;
        runLoad(session, opts);
        fetchState.lastRefresh = serverTime;
    }

    private void refreshAppend(SqlSession session)
        throws SqlException
    {
        RefreshOptions opts;
        long serverTime;
        AbstractDataAdapter table;

        table = session.apiFor(definition.table);
        serverTime = table.getServerTime();

        opts = new RefreshOptions();
        opts.reloadAll = true;
        opts.initialized = true;
        opts.previousTime = fetchState.lastRefresh;
        runLoad(session, opts);
        fetchState.lastRefresh = serverTime;
    }

    private void refreshOneTrip(SqlSession session)
        throws SqlException
    {
        RefreshOptions opts;
        TableMeta table;

        table = definition.table;

        if (!table.getMetaNative().canDoRefreshOneTripForTable(table))
        {
            // Tables whose native metadata cannot do a one-trip refresh fail with error 9087,
            // naming REFRESH_MODE.
            throw ErrorFactory.error(9087, new Object[]
                {"REFRESH_MODE"});
        }

        // Resetting to 0 lets the check after the load tell whether this load recorded a time.
        cacheContext.tempTable.highWaterMark = 0;

        opts = new RefreshOptions();
        opts.reloadAll = true;
        opts.clearFirst = true;
        opts.initialized = true;
        opts.previousTime = fetchState.lastRefresh;
        runLoad(session, opts);

        // The load records the latest server time seen; keep it only if one was set
        if (cacheContext.tempTable.highWaterMark != 0)
        {
            fetchState.lastRefresh = cacheContext.tempTable.highWaterMark;
        }

    }

    private void runLoad(
        SqlSession session,
        RefreshOptions opts)
        throws SqlException
    {
        BaseTable t;
        PersistHandle h;
        RowCursor cur;
        Object[] fetchRow;

        cacheContext.query.reloadAll = opts.reloadAll;
        cacheContext.query.clearFirst = opts.clearFirst;
        cacheContext.forUpdate = opts.initialized;
        cacheContext.rowLimit = opts.previousTime;

        cacheContext.query.applySpec(opts.queryPlan);

        t = cacheContext.getTable();
        h = t.getStore(session);
        cacheContext.directRead = false;
        // runLoad overwrites cacheMode on every load, so resolveCacheMode must save the context's
        // original value first.
        cacheContext.cacheMode = resolveCacheMode(session);

        cur = cacheContext.openCursor(session);

        try
        {
            while (cur.next())
            {
                fetchRow = cur.getRow();
                if (opts.stopWhenExists)
                {
                    // If a fetched row's key is already in the primary index, loading stops and
                    // that row is not inserted.
                    if (t.getPrimaryIndex().find(session, h, fetchRow).hasNext())
                    {
                        break;
                    }
                }

                t.insert(session, h, fetchRow);
            }
        }
        finally
        {
            // The cursor is released even when next, a lookup or an insert throws; in that case
            // the phase is not set to 1.
            cur.release();
        }

        fetchState.phase = 1;
    }

    private int resolveCacheMode(SqlSession session)
    {
        CacheBinding[] bindings;

        if (ownCacheMode == null)
        {
            // This is recorded only once, on the first call. Later calls would otherwise see the
            // mode a previous load had written.
            ownCacheMode = cacheContext.cacheMode;
        }

        // The current statement must be a QueryStatement; any other type throws
        // ClassCastException.
        bindings =
            ((QueryStatement) session.state.currentStatement).cacheBindings;

        if (bindings != null)
        {
            for (CacheBinding b : bindings)
            {
                // Bindings of the current statement are matched to the temp table by name, and the
                // first match wins. With no bindings or no match, the context's own mode is used.
                if (b.table.getName().equals(cacheContext.tempTable.getName()))
                {
                    return b.cacheMode;
                }
            }
        }

        return ownCacheMode;
    }

}

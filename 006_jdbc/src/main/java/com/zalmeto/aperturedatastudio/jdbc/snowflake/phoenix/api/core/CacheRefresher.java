/*
 * Loads and refreshes the rows of a materialized table from the source table named in the cache
 * settings. doRefresh runs a full load when the shared state's status is anything but 1 or 4.
 * Otherwise it asks the table's adapter for the actual refresh mode and dispatches to the append,
 * incremental, reload or one-trip path. Each path fills a RefreshParams; runRefresh copies it onto
 * the store, streams cursor rows into the store's column catalog and sets status to 1.
 * state.serverTime holds the server time used as the lower bound for the next incremental or
 * append refresh.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.BaseTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ConnectionState;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;

import java.util.logging.Level;

//-----------------------------------------------------------------------------
/**
 * <p>The <code>CacheRefresher</code> class loads and refreshes the contents of a cached table.</p>
 */

public class CacheRefresher extends TableCache
{
//
// Persistent Fields
//

    /** The store to be refreshed */

    private final MaterializedTable store;


//
// Constructors
//

    public CacheRefresher(CacheSettings conf, MaterializedTable dest)
    {
        // The config and state fields used throughout are inherited from TableCache, not declared
        // here.
        super(conf);
        this.store = dest;
    }


//
// Methods
//

    @Override
    void doRefresh(Session s, int cause, int mode) throws SqlException
    {
        // Checked once so the log strings below are only built when FINER logging is on.
        boolean debug = s.logger.isLoggable(Level.FINER);
        // Any status other than 1 or 4 requires a full initial load
        if ((state.status != 1) && (state.status != 4))
        {
            if (debug) s.logger.finer("CACHEINIT(" + config.table.getName() + ")");
            loadAll(s);
        }
        else
        {
            // The requested mode only serves as input; the adapter's answer replaces it for
            // logging and dispatch.
            mode = s.getStoreFor(config.table).getActualRefreshMode(mode, config);

            if (debug)
            {
                String sCause = "";
                // Any cause other than first use or connect, including REFRESH_CAUSE_COMMAND, is
                // logged as explicit.
                switch (cause)
                {
                    case CacheSettings.REFRESH_CAUSE_FIRST_USE:
                        sCause = "implicit from first use";
                        break;

                    case CacheSettings.REFRESH_CAUSE_CONNECT:
                        sCause = "implicit from connect";
                        break;

                    default:
                        sCause = "explicit from command";
                        break;
                }
                s.logger.finer("CACHEREFRESH(" + config.table.getName() + ") CAUSE: " + sCause + " MODE: " + mode);
            }
            // The default branch takes REFRESH_MODE_AUTO, REFRESH_MODE_FULL and any unknown value
            // to the one-trip path.
            switch (mode)
            {
                case CacheSettings.REFRESH_MODE_APPEND:
                    refreshAppend(s);
                    break;

                case CacheSettings.REFRESH_MODE_INCREMENTAL:
                    refreshIncremental(s);
                    break;

                case CacheSettings.REFRESH_MODE_RELOAD:
                    loadAll(s);
                    break;

                default:
                    refreshOneTrip(s);
                    break;
            }
        }
    }


    /**
     * Fills the store from scratch, or resumes an unfinished load when the catalog can order rows.
     */
    private void loadAll(Session s) throws SqlException
    {
        AbstractPhoenixAdapter conn = s.getStoreFor(config.table);
        boolean resuming = false;
        RefreshParams params = new RefreshParams();
        long refreshTime = 0L;

        // Status 2 is set before runRefresh and only becomes 1 when runRefresh completes, so
        // status 2 with a nonzero serverTime marks a load that started and then failed; that case
        // resumes instead of clearing.
        if (config.table.getCatalog().canDoOrderBy())
        {
            if ((state.status != 2) || (state.serverTime == 0L))
            {
                // Start a new load

                refreshTime = conn.getServerTime();

                // Status drops to 0 before clearing, so if clear throws the next call sees neither
                // 2 nor 1 and starts a new load.
                state.status = 0;
                store.schema.clear(s);
                state.serverTime = refreshTime;
                state.status = 2;
            }
            else
            {
                // Write into the existing instance

                resuming = true;
                // Resuming skips the clear and tells runRefresh to stop at the first incoming row
                // the index already holds.
                state.status = 3;
                params.stopAtFirstRow = true;
            }

            // Requires at least one unique column; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            Column[] cols = config.table.getUniqueColumns();
            params.query = new QueryOptions(cols[0], resuming, false);
        }
        else
        {
            // Without ORDER BY support there is no resumption: every load clears the store, and
            // status goes straight to 3.
            refreshTime = conn.getServerTime();
            state.status = 0;
            store.schema.clear(s);
            state.serverTime = refreshTime;
            state.status = 3;
        }

        runRefresh(s, params);
    }


    private void refreshIncremental(Session s) throws SqlException
    {
        AbstractPhoenixAdapter conn = s.getStoreFor(config.table);
        long newRefreshTime = conn.getServerTime();
        // Rows since the last refresh that match the store's query condition are purged before
        // they are fetched again.
        store.schema.purgeSince(s, store.query.condition, state.serverTime);
        RefreshParams params = new RefreshParams();
        params.lastRefreshTime = state.serverTime;

        // serverTime is read before the fetch but stored only after runRefresh returns, so a
        // failed refresh keeps the old lower bound.
        runRefresh(s, params);
        state.serverTime = newRefreshTime;
    }


    private void refreshAppend(Session s) throws SqlException
    {
        AbstractPhoenixAdapter conn = s.getStoreFor(config.table);
        long newRefreshTime = conn.getServerTime();
        RefreshParams params = new RefreshParams();
        params.fullRefresh = true;
        params.persistRefresh = true;
        params.lastRefreshTime = state.serverTime;

        // As with the incremental path, a throwing runRefresh leaves serverTime unchanged.
        runRefresh(s, params);
        state.serverTime = newRefreshTime;
    }


    /**
     * <p>The <code>refreshOneTrip</code> method loads the table contents in one trip.</p>
     */

    private void refreshOneTrip(Session s) throws SqlException
    {
        DbTableMeta table = config.table;
        // Checked before the store is touched, so an unsupported table leaves the store and state
        // as they were.
        if (!table.getCatalog().canDoRefreshOneTripForTable(table))
            throw ExceptionFactory.createFromCode(9087, new Object[]{"REFRESH_MODE"});

        // Reset to 0 so the check after runRefresh can tell whether this refresh produced a
        // timestamp; if it stays 0, serverTime keeps its old value.
        store.schema.refreshTimestamp = 0L;
        RefreshParams params = new RefreshParams();
        params.fullRefresh = true;
        params.oneTrip = true;
        params.persistRefresh = true;
        params.lastRefreshTime = state.serverTime;

        runRefresh(s, params);
        if (store.schema.refreshTimestamp != 0L) state.serverTime = store.schema.refreshTimestamp;
    }


    private void runRefresh(Session s, RefreshParams params) throws SqlException
    {
        // Every field is copied on each run, so settings from an earlier refresh never carry over;
        // params.query is null except on the ordered loadAll path.
        store.query.fullRefresh = params.fullRefresh;
        store.query.oneTrip = params.oneTrip;
        store.readOnly = params.persistRefresh;
        store.version = params.lastRefreshTime;
        store.query.setOptions(params.query);

        ColumnCatalog harp = store.getSchema();
        PersistHandle ph = harp.openHandle(s);
        Object[] row;

        store.cacheable = true;
        // Prefers the mode of the connection's cached table with the same schema identifier.
        store.mode = resolveMode(s);

        Cursor stream = store.openCursor(s);
        try
        {
            while (stream.next())
            {
                row = stream.getValues();
                // Only resuming loads consult the index; every other path inserts each row the
                // cursor returns.
                if (params.stopAtFirstRow && harp.getIndex().find(s, ph, row).hasNext()) break;
                harp.insert(s, ph, row);
            }
        }
        finally
        {
            // Released even when insert throws; in that case status is not set to 1 below.
            stream.release();
        }
        state.status = 1;
    }


    /**
     * Answers the mode of the connection's cached table matching this store, or the store's own mode
     */

    private int resolveMode(Session s)
    {
        // Assumes the session's current state is a ConnectionState; cachedTables may be null.
        BaseTable[] caches = ((ConnectionState) s.state.current).cachedTables;
        if (caches != null)
        {
            BaseTable cached;
            for (int i = 0; i < caches.length; i++)
            {
                cached = caches[i];
                // The first table with a matching identifier wins; with no match, or no list, the
                // store's own mode is returned.
                if (cached.schema.getIdentifier().equals(store.schema.getIdentifier()))
                {
                    return cached.mode;
                }
            }
        }
        return store.mode;
    }

    //-------------------------------------------------------------------------
    /**
     * <p>The <code>RefreshParams</code> class is a holder for parameters passed to the store refresh logic</p>
     */

    private static class RefreshParams
    {
        /**
         * All fields start at false, 0 or null, and each refresh path sets only those it needs.
         */
        boolean fullRefresh;
        boolean oneTrip;
        boolean persistRefresh;
        boolean stopAtFirstRow;
        long lastRefreshTime;
        QueryOptions query;
    }
}

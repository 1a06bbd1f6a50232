/*
 * Base for per-table caches. refresh decides from a reason code, the cache status and the refresh
 * interval whether to call the subclass's doRefresh, runs it under a swapped call governor, and
 * stamps the refresh time on success. CacheState holds the server time, refresh time and status
 * that refresh and the subclass update, and buildSetCacheSql turns them into a SET TABLE ... CACHE
 * statement. state stays null until the first refresh while enabled, or until setState is called.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.BatchStatementSpec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlFormat;

public abstract class TableCache {
    static String footprint = "$Revision$";

    public final static TableCache DISABLED = new NullCacheState ();
    
    public final static int STATUS_NONE = 0;
    public final static int STATUS_READY = 1;
    public final static int STATUS_FAILED = 2;
    public final static int STATUS_LOADING = 3;
    public final static int STATUS_DIRTY = 4;

    public static class CacheState {
        public long serverTime;
        public long refreshTime;
        public int status;
    }

    public final CacheSettings config;
    protected CacheState state;

    TableCache (CacheSettings config) {
        this.config = config;
    }

    public boolean isEnabled() {
        return config.enabled;
    }

    /**
     * Only a READY cache becomes DIRTY; the return value reports config.enabled whatever the
     * status.
     */
    public boolean markDirtyIfEnabled () {
        if ((state != null) && (state.status == STATUS_READY)) {
            state.status = STATUS_DIRTY;
        }
        return config.enabled;
    }

    public CacheSettings getConfig() {
        return config;
    }

    private boolean hasCachedState() {
        if ((config == null) || (state == null)) {
            return false;
        }
        // Persist mode 1 never reports cached state, so buildSetCacheSql returns null for it.
        if (config.getEffectivePersistMode() == 1) {
            return false;
        }
        return (state.refreshTime != 0L) || (state.serverTime != 0L) || (state.status != STATUS_NONE);
    }

    public CacheState getState() {
        return state;
    }

    void setState (CacheState state) {
        this.state = state;
    }

    public boolean isForTable (ColumnCatalog catalog) {
        if (((BatchStatementSpec)catalog).table == config.table) {
            return true;
        }
        return false;
    }

    public String getCacheName (ColumnCatalog catalog) {
        if (((BatchStatementSpec)catalog).table == config.table) {
            return config.buildCreateStatement (catalog.getTableInfo().qualifiedName);
        }
        return null;
    }

    /**
     * Example: refreshTime 0, a nonzero serverTime and status 1 on table T give SET TABLE T CACHE
     * NULL '<formatted serverTime>' 1, with each timestamp from SqlFormat.formatTimestamp in
     * single quotes.
     */
    String buildSetCacheSql (ColumnCatalog catalog) {
        if (hasCachedState()) {
            StringBuilder sb = new StringBuilder (128);
            sb.append ("SET").append (' ').append ("TABLE").append (' ');
            sb.append (catalog.getTableInfo().qualifiedName);
            sb.append (' ').append ("CACHE").append (' ');
            if (state.refreshTime == 0l) {
                sb.append ("NULL ");
            }
            else {
                String ts = SqlFormat.formatTimestamp(state.refreshTime);
                sb.append ("'").append(ts).append("' ");
            }
            if (state.serverTime == 0l) {
                sb.append ("NULL ");
            }
            else {
                String ts = SqlFormat.formatTimestamp(state.serverTime);
                sb.append ("'").append(ts).append("' ");
            }
            sb.append (state.status);
            return sb.toString();
        }
        return null;
    }

    public void refresh (Session session, int reason, int currentDepth) throws SqlException {
        if (config.enabled == false) {
            return;
        }
        if (state == null) {
            state = new CacheState();
        }
        boolean stale;
        // Reason 1 goes on only when the effective initial check is 2. Reasons 0 and 1 can still
        // be skipped by the interval check below, while any other reason always refreshes.
        if (reason == 1) {
            if (config.getEffectiveInitialCheck() != 2) {
                return;
            }
            stale = true;
        }
        else if (reason == 0) {
            stale = true;
        }
        else {
            stale = false;
        }
        // A dirty cache whose store has the RefreshDirtyCache option set always refreshes and
        // bypasses the interval check.
        if ((state.status == STATUS_DIRTY) && session.getStoreFor (config.table).getOptions().getBoolean ("RefreshDirtyCache")) {
            stale = false;
        }
        // Only a READY or DIRTY cache can be skipped. An interval of 0 never refreshes it;
        // otherwise it refreshes once the interval has passed, so 30000 ms since the last refresh
        // with a 60000 ms interval returns early.
        if (stale && ((state.status == STATUS_READY) || (state.status == STATUS_DIRTY))) {
            long refreshInterval = config.getRefreshIntervalMillis();
            if (refreshInterval == 0L) {
                return;
            }
            long elapsedSinceRefresh = System.currentTimeMillis() - state.refreshTime;
            if (elapsedSinceRefresh < refreshInterval) {
                return;
            }
        }
        // The previous governor is restored in finally, so this limit applies only while doRefresh
        // runs.
        Object table = session.storage.swapCallGovernor (config.getEffectiveCallLimit(), 1);
        try {
            doRefresh (session, reason, currentDepth);
        }
        catch (SqlException ex) {
            // Error 9088 disables the cache unless the status is already FAILED; the exception is
            // rethrown either way.
            if ((ex.getErrorCode() == 9088) && (state.status != STATUS_FAILED)) {
                config.enabled = false;
                session.logger.finer ("CACHE REFRESH FAILED - DISABLING CACHE ON " + config.table.getName());
            }
            throw ex;
        }
        finally {
            session.storage.restoreCallGovernor (table);
        }
        // Reached only when doRefresh returns normally, so a failed refresh keeps the previous
        // refresh time.
        state.refreshTime = System.currentTimeMillis();
    }

    abstract void doRefresh (Session session, int reason, int currentDepth) throws SqlException;
}

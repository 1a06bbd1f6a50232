/*
 * Keeps the refresh bookkeeping for one cached table and decides when the subclass refresh work
 * runs. Callers enter through refreshIfNeeded. It creates the CacheState lazily, decides from the
 * cause and the elapsed time whether to call doRefresh, and wraps that call in an adapter
 * acquire/release pair. It stamps lastRefreshTime only after doRefresh succeeds. checkAndMarkStale
 * moves status from 1 to 4, which puts the cache back under the interval test for implicit causes.
 * buildSetCacheSql renders the same state as a SET TABLE ... CACHE statement.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.logging.Level;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

/**
 * Base class for table caches.  Holds the cache definition and the refresh state
 * (last refresh time, low-water mark and status) and decides when a refresh is due;
 * subclasses do the refresh work for each kind of cache.
 */
public abstract class CacheStrategy
{
    static String revision = "$Revision$";

    /**
     * Shared instance built with a null definition; its overrides return without reading the
     * definition.
     */
    final static CacheStrategy NO_CACHE = new NoCacheStrategy();

    /**
     * Cause codes passed to refreshIfNeeded and doRefresh; any value other than CAUSE_CONNECT and
     * CAUSE_FIRST_USE, such as CAUSE_EXPLICIT, leaves allowed false and so skips the interval
     * test.
     */
    final static int CAUSE_FIRST_USE            = 0;

    final static int CAUSE_CONNECT        = 1;

    final static int CAUSE_EXPLICIT = 2;


    final static int MODE_FORCED = 3;

    final static int MODE_DISABLED = 4;


    /**
     * Performs the refresh work for this kind of cache.
     * @param connection session where operations should be invoked
     * @param cause of the refresh, reported if logging is active
     */
    abstract void doRefresh( CloudSession connection, int cause, int priority_ ) throws SchemaException;

    /**
     * Refreshes the cache if it is enabled.  For an implicit cause a cache that was
     * already loaded is refreshed only once its refresh interval has passed.
     */
    void refreshIfNeeded( CloudSession connection, int cause, int priority_ ) throws SchemaException
    {
        if( !definition.enabled ){
            return;
        }
        if( state == null ){
            state = new CacheState();
        }

        boolean allowed;
        // On connect the refresh goes ahead only when the definition's initial check resolves to
        // 2; any other value returns without refreshing.
        if( cause == CAUSE_CONNECT ){
            int limit = definition.resolveInitialCheck();
            if( limit != 2 ) {
                return;
            }
            allowed = true;
        } else if( cause == CAUSE_FIRST_USE ){
            allowed = true;
        } else {
            // An explicit cause leaves allowed false, so the interval test below is bypassed and
            // an enabled cache is always refreshed.
            allowed = false;
        }

        // For a cache with status 4 whose adapter refresh mode is 1, the interval test is bypassed
        // as well, even for an implicit cause.
        if( state.status == 4 )
        {
            AbstractCloudAdapter connector = connection.getAdapterStatement(definition.table);
            if( connector.getSettings().getRefreshMode() == 1 )
            {
                allowed = false;
            }
        }


        // The interval only gates caches with status 1 or 4; any other status, including the 0 of
        // a new state, refreshes at once. Example: interval 60000 ms and last refresh 10000 ms ago
        // give elapsed 10000 < 60000, so it returns. An interval of 0 never refreshes on this
        // path.
        if( allowed && ( state.status == 1
                    || state.status == 4 ) ) {
            long refreshInterval = definition.getRefreshIntervalMillis();
            if( refreshInterval == 0 ){
                return;
            }
            long elapsed = System.currentTimeMillis() - state.lastRefreshTime;
            if( elapsed < refreshInterval ){
                return;
            }
        }
        // The acquired context is released in the finally block whether doRefresh succeeds or
        // throws.
        Object context = connection.adapter.acquire( definition.resolveCallLimit(), 1 );
        try {
            doRefresh( connection, cause, priority_ );
        } catch( SchemaException e ){
            int errorCode = e.getErrorCode();
            // Error 88 disables the cache unless status is 2 at the time of failure; the exception
            // is rethrown either way, so lastRefreshTime below keeps its old value.
            if( errorCode == 88) {
                if( state.status != 2 ) {
                    definition.enabled = false;
                    LogUtil.log( Level.FINER, connection.sqlLogger, "CACHE REFRESH FAILED - DISABLING CACHE ON " + definition.table.getName() );
                }
            }
            throw e;
        } finally {
            connection.adapter.release( context );
        }

        state.lastRefreshTime = System.currentTimeMillis();
    }

    boolean isEnabled()
    {
        return definition.enabled;
    }

    /**
     * Marks a fully loaded cache as stale.
     * @return whether the cache is enabled
     */
    boolean checkAndMarkStale()
    {
        // Only status 1 moves to 4; other statuses and a missing state are left as they are.
        if( state != null && state.status == 1){
            this.state.status = 4;
        }
        return definition.enabled;
    }

    /**
     * True only when a definition and state exist, persistence does not resolve to 1, and at least
     * one of status, lowWatermark or lastRefreshTime is non-zero.
     */
    private final boolean hasRefreshState()
    {
        if( definition == null ) {
            return false;
        }
        if (state == null) {
            return false;
        }
        int persist = definition.resolvePersistence();
        if( persist == 1 ){
            return false;
        }
        boolean something = state.status != 0 || state.lowWatermark != 0 || state.lastRefreshTime != 0;
        if( !something ){
            return false;
        }
        return true;
    }


    /* ______________________________________________________________
       | Data Getter Methods
       |______________________________________________________________
    */

    public CacheDefinition getDefinition()
    {
        return definition;
    }

    CacheState getState()
    {
        return state;
    }

    /**
     * Null only for NO_CACHE.
     */
    final CacheDefinition definition;
    /**
     * Created by refreshIfNeeded on first call or supplied by setState. The doRefresh
     * implementations read it without a null test, so it must be set before they run.
     */
    protected CacheState state;


    /* ______________________________________________________________
       | Utility Methods
       |______________________________________________________________
    */

    final void setState( CacheState updateState )
    {
        this.state = updateState;
    }

    CacheStrategy( CacheDefinition definition )
    {
        this.definition = definition;
    }

    boolean matchesTable( BaseStatement stmt )
    {
        // stmt must be a RowTable, or the cast fails; its metadata is compared by reference with
        // the definition's table.
        if( ((RowTable)stmt).metadata == definition.table ){
            return true;
        }
        return false;
    }

    String getQualifiedName( BaseStatement stmt )
    {
        if( ((RowTable)stmt).metadata == definition.table ){
            // A statement on any other table gets null.
            return definition.toSql( stmt.getIdentifier().name );
        }
        return null;
    }

    String buildSetCacheSql( BaseStatement stmt )
    {
        // Returns null when there is no state worth writing. Example: lastRefreshTime 0,
        // lowWatermark 0 and status 1 on table T give SET TABLE T CACHE NULL NULL 1.
        if( !hasRefreshState() ) {
            return null;
        }

        StringBuilder scratch = new StringBuilder( 128 );

        scratch.append( "SET" ).append(' ').append( "TABLE" ).append(' ');
        scratch.append( stmt.getIdentifier().name );
        scratch.append(' ').append( "CACHE" ).append(' ');

        //Format timestamp
        if( state.lastRefreshTime == 0 ) {
            scratch.append( "NULL " );
        }
        else {
            // A non-zero value is quoted after Timestamps.format; zero is written as NULL.
            String timeStr = Timestamps.format( state.lastRefreshTime );
            scratch.append( '\'' ).append( timeStr ).append( "' " );
        }

        //Format watermark
        if( state.lowWatermark == 0 ) {
            scratch.append( "NULL " );
        }
        else {
            // The low-water mark goes through the same timestamp formatter as the refresh time.
            String idStr = Timestamps.format( state.lowWatermark );
            scratch.append( '\'' ).append( idStr ).append( "' " );
        }

        //Format status
        scratch.append( state.status );
        return scratch.toString();
    }



    /**
     * Mutable refresh state. lowWatermark is passed as the baseline by RefreshCacheStrategy,
     * lastRefreshTime holds System.currentTimeMillis of the last successful refresh, and status
     * selects the paths taken in refreshIfNeeded and doRefresh.
     */
    static class CacheState
    {
        long lowWatermark;
        long lastRefreshTime;
        int status;
    }
}

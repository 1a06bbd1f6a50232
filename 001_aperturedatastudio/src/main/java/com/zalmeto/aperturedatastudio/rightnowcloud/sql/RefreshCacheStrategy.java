/*
 * Refreshes a cached table from a CloudTableScan. doRefresh picks a path from the current status.
 * Statuses 1 and 4 go through a mode the adapter resolves, and any other status reloads through
 * initialize. Every path configures the scan through RefreshOptions and runRefresh. runRefresh
 * copies each result row into the scan's RowTable and sets status 1 only once all rows are stored.
 * The incremental and partial paths write the new mark only after runRefresh returns, so a failed
 * run keeps the old mark.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.logging.Level;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ColumnBinding;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

/**
 * Cache of a single table scan.  It is loaded from the source and later refreshed
 * either in full or starting from the recorded low-water mark.
 */
class RefreshCacheStrategy extends CacheStrategy
{

    RefreshCacheStrategy( CacheDefinition definition, CloudTableScan query )
    {
        super( definition );
        this.query = query;
    }

    @Override
    final void doRefresh( CloudSession connection, int cause, int methodName ) throws SchemaException
    {
        boolean enableTrace = connection.sqlLogger.isLoggable( Level.FINER );
        if( state.status == 1 || state.status == 4 )
        {
            AbstractCloudAdapter connector = connection.getAdapterStatement(definition.table);
            // The mode comes from the adapter for the priority argument. 2, 3 and 4 choose
            // refreshPartial, refreshIncremental and initialize, and any other value falls to
            // refreshAndRecord.
            int mode = connector.resolveValue( methodName, definition );
            if( enableTrace )
            {
                String doMode;
                if( cause == CAUSE_FIRST_USE ) {
                    doMode = "implicit from first use";
                } else if( cause == CAUSE_CONNECT ) {
                    doMode = "implicit from connect";
                } else {
                    doMode = "explicit from command";
                }
                String formatStr = "CACHEREFRESH(" + definition.table.getName() + ") CAUSE: " + doMode + " MODE: " + mode;
                LogUtil.log( Level.FINER, connection.sqlLogger, formatStr );
            }

            switch( mode ) {
            case 2:
                refreshPartial( connection );
                break;
            case 3:
                refreshIncremental( connection );
                break;
            case 4:
                initialize( connection );
                break;
            default:
                refreshAndRecord( connection );
            }
        }
        else {
            if( enableTrace )
                LogUtil.log( Level.FINER, connection.sqlLogger, "CACHEINIT(" + definition.table.getName() + ")");
            // Any status other than 1 and 4, including the 0 of a new state, reinitializes.
            initialize( connection );
        }
    }


    /**
     * Clears the cached table and loads it again, or resumes a keyed load that did
     * not complete, stopping at the first row that is already cached.
     */
    private final void initialize( CloudSession session ) throws SchemaException
    {
        AbstractCloudAdapter stmt = session.getAdapterStatement(definition.table);
        boolean allAccepted = false;
        RefreshOptions options = new RefreshOptions();

        if( definition.table.getCapabilities().isKeyed() )
        {
            // A keyed load left at status 2 with a non-zero mark, such as one whose runRefresh
            // threw before setting status 1, resumes without truncating. Rows are read until one
            // whose first column is already in the primary index.
            if( state.status == 2 && state.lowWatermark != 0 ) {
                allAccepted = true;
                state.status = 3;
                options.stopOnFirstMatch = true;
            } else {
                long currentVersion = stmt.getRowVersion();
                // Status is 0 while truncating, so a failed truncate makes the next call start
                // from scratch. Status 2 with the mark taken beforehand lets a failed load resume.
                state.status = 0;
                ((CachedTableScan) query).table.truncate( session );
                state.lowWatermark = currentVersion;
                state.status = 2;
            }

            Column[] columns = definition.table.getColumns();
            // The first column is bound for the scan; allAccepted is true only when resuming.
            ColumnBinding binding = new ColumnBinding( columns[ 0 ], allAccepted );
            options.rowSource = binding;
        }
        else {
            long currentVersion = stmt.getRowVersion();
            state.status = 0;
            ((CachedTableScan) query).table.truncate( session );
            state.lowWatermark = currentVersion;
            // Tables without keys always truncate and load in full, ending this step at status 3
            // until runRefresh sets 1.
            state.status = 3;
        }
        runRefresh( session, options );
    }

    private final void refreshIncremental( CloudSession session ) throws SchemaException
    {
        AbstractCloudAdapter stmt = session.getAdapterStatement(definition.table);
        // The version is read before the load and becomes the new mark only if insertFromQuery and
        // runRefresh both succeed.
        long currentVersion = stmt.getRowVersion();

        query.cloudTable.insertFromQuery( session, query.queryBuilder.getCondition(), state.lowWatermark );

        RefreshOptions options = new RefreshOptions();
        options.baseline = state.lowWatermark;
        runRefresh( session, options );
        state.lowWatermark = currentVersion;
    }

    private final void refreshPartial( CloudSession session ) throws SchemaException
    {
        AbstractCloudAdapter stmt = session.getAdapterStatement(definition.table);
        long currentVersion = stmt.getRowVersion();

        RefreshOptions options = new RefreshOptions();
        // Reloads with deleted rows included from the current mark, without the insertFromQuery
        // step, then advances the mark like refreshIncremental.
        options.reloadAll = true;
        options.includeDeleted = true;

        options.baseline = state.lowWatermark;
        runRefresh( session, options );
        state.lowWatermark = currentVersion;
    }


    /**
     * Reloads the records changed since the low-water mark and moves the mark to the
     * highest id seen by the reload, if any.
     */
    private final void refreshAndRecord( CloudSession jdbcConn ) throws SchemaException
    {
        TableMetadata table = definition.table;

        if( !table.getCapabilities().supportsRefreshMode(table) ){
            throw ErrorFactory.withArguments( 87, new Object[]{ "REFRESH_MODE" } );
        }
        // Reset so that maxId reflects only ids read in this run; if it is still 0 afterwards, the
        // mark is kept. Example: mark 500 and rows up to id 620 move the mark to 620.
        query.cloudTable.maxId = 0;

        RefreshOptions options = new RefreshOptions();
        options.reloadAll = true;
        options.trackChanges = true;
        options.includeDeleted = true;
        options.baseline = state.lowWatermark;
        runRefresh( jdbcConn, options );
        if( query.cloudTable.maxId != 0 ){
            state.lowWatermark = query.cloudTable.maxId;
        }
    }


    private static class RefreshOptions
    {
        boolean reloadAll;
        boolean trackChanges;
        boolean includeDeleted;
        boolean stopOnFirstMatch;
        long baseline;
        ColumnBinding rowSource;
    }


    private final void runRefresh( CloudSession jdbcConn, final RefreshOptions options ) throws SchemaException
    {
        // Each option sets one scan field: includeDeleted sets lockRows and baseline sets limit.
        // rowSource is null except in a keyed initialize.
        query.queryBuilder.fullReload = options.reloadAll;
        query.queryBuilder.trackChanges = options.trackChanges;
        query.lockRows = options.includeDeleted;
        query.limit = options.baseline;
        query.queryBuilder.setBinding( options.rowSource );

        query.execute( jdbcConn, query );

        RowTable table = query.cloudTable;
        boolean active = query.first( jdbcConn );
        for( ; active; active = query.next( jdbcConn ) ){
            /* Load the buffer to full-width */
            Object[] values = new Object[ table.columnCount ];
            for( int i=0; i<values.length; ++i ){
                Object value = query.getValue( i );
                values[ i ] = value;
            }

            // A resumed load stops at the first row whose key is already cached, without inserting
            // it.
            if( options.stopOnFirstMatch && table.getPrimaryIndex().lookup( jdbcConn, values[ 0 ], 21 ).hasNext() ) {
                break;
            }
            table.insert( jdbcConn, table.createRow( values ) );
        }
        // Reached only when the whole result was read without an exception.
        state.status = 1;
    }

    private CloudTableScan query;
}

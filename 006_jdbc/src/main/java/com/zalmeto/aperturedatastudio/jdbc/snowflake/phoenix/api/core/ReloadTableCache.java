/*
 * Refreshes a table cache by a full reload: it clears the compiled store and every auxiliary
 * store, then fills each one by streaming rows from its own cursor into its schema. Status goes to
 * STATUS_NONE while the stores are cleared, STATUS_LOADING while they are filled and STATUS_READY
 * once all are filled; if a step throws, the status stays where it stopped.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnCatalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.MaterializedTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;

import java.util.List;

public class ReloadTableCache extends TableCache {
    List <TableCache> children;

    public ReloadTableCache (CacheSettings config) {
        super (config);
    }

    @Override
    void doRefresh(Session session, int reason, int currentDepth) throws SqlException {
        reload(session);
    }

    private void reload (Session session) throws SqlException {
        // The server time is read before the stores are cleared, but it is written to state only
        // after clearing succeeds.
        long serverTime = session.getStoreFor (config.table).getServerTime();
        state.status = STATUS_NONE;
        MaterializedTable store;
        store = config.getCompiledStore();
        store.schema.clear (session);
        for (MaterializedTable cur : config.getAuxStores().values()) {
            cur.schema.clear (session);
        }
        state.serverTime = serverTime;
        state.status = STATUS_LOADING;
        populateAll (session);
    }

    private void populateAll (Session session) {
        populateTable (session, config.getCompiledStore());
        for (MaterializedTable cur : config.getAuxStores().values()) {
            populateTable (session, cur);
        }
        state.status = STATUS_READY;
    }

    private void populateTable (Session session, MaterializedTable store) {
        ColumnCatalog catalog = store.getSchema();
        PersistHandle handle = catalog.openPersistHandle (session);
        // The store is flagged cacheable before its cursor is opened, and the cursor is released
        // in finally even when an insert throws.
        store.cacheable = true;
        Cursor cursor = store.openCursor (session);
        try {
            while (cursor.next()) {
                catalog.insertRow (session, handle, cursor.getValues());
            }
        }
        finally {
            cursor.release();
        }
    }
}

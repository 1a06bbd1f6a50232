package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stores of the rows of a database's shared tables, and the ids of its tables and indexes
 * (HSQLDB's PersistentStoreCollectionDatabase): each new table or index takes the next id.
 */
public class PersistenceTimer {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Object, PersistHandle> stores = new ConcurrentHashMap<Object, PersistHandle>();

    public PersistenceTimer(Database database) {
    }

    public long getNextId() {
        return ids.incrementAndGet();
    }

    /** The store of the rows of a table all sessions share, made on first use. */
    public PersistHandle getStore(Object table) {
        return stores.computeIfAbsent(table, PersistHandle::new);
    }
}

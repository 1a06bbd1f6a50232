package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

/**
 * The engine's (HSQLDB's) array list.
 */
public class ObjectArrayList extends org.hsqldb.lib.HsqlArrayList {

    /** @param minimizeOnClear whether clear() shrinks the storage back to initialCapacity */
    public ObjectArrayList(int initialCapacity, boolean minimizeOnClear) {
        super(initialCapacity, minimizeOnClear);
    }
}

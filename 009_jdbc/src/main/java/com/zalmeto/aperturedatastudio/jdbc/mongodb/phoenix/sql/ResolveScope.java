package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * The table sources that the column names of a part of a statement are resolved against (after
 * HSQLDB's RangeGroup).
 */
public class ResolveScope {

    static final ResolveScope[] EMPTY = new ResolveScope[0];

    final CacheBinding[] sources;

    ResolveScope(CacheBinding[] sources) {
        this.sources = sources;
    }
}

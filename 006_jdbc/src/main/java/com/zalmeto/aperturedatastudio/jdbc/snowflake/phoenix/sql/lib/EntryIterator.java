package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.Iterator;

/**
 * An iterator over the objects of a schema (HSQLDB's lib Iterator).
 */
public class EntryIterator {

    private final Iterator<?> iterator;

    public EntryIterator(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }
}

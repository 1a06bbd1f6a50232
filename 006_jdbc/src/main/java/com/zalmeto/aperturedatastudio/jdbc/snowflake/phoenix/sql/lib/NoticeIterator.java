package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.Iterator;

/**
 * An iterator over engine collections (HSQLDB's lib Iterator).
 */
public class NoticeIterator {

    private final Iterator<?> iterator;

    public NoticeIterator(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }
}

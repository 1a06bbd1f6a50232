package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * The placeholders of a route that has none: an empty set that cannot be added to, shared by all
 * such routes.
 */
final class PlaceholderSet<E> extends AbstractSet<E> {

    @Override
    public Iterator<E> iterator() {
        return Collections.emptyIterator();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }
}

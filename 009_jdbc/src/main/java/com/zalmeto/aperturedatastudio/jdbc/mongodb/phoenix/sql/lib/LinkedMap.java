package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in insertion order, with values iterated as ObjectIterator.
 */
public class LinkedMap extends LinkedHashMap<Object, Object> {

    @Override
    public Values values() {
        return new Values();
    }

    /** The values of the map, in insertion order. */
    public final class Values extends AbstractCollection<Object> {

        @Override
        public ObjectIterator iterator() {
            Iterator<Object> it = LinkedMap.super.values().iterator();
            return new ObjectIterator() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public Object next() {
                    return it.next();
                }

                @Override
                public void remove() {
                    it.remove();
                }
            };
        }

        @Override
        public int size() {
            return LinkedMap.this.size();
        }
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * A list of objects in insertion order.
 */
public class ObjectList {

    private final ArrayList<Object> elements = new ArrayList<Object>();

    public void add(Object element) {
        elements.add(element);
    }

    public Object get(int index) {
        return elements.get(index);
    }

    public int size() {
        return elements.size();
    }

    public ObjectIterator iterator() {
        return new ObjectIterator() {
            private int next;

            public boolean hasNext() {
                return next < elements.size();
            }

            public Object next() {
                if(next >= elements.size())
                    throw new NoSuchElementException();
                return elements.get(next++);
            }

            public int nextInt() {
                return ((Number)next()).intValue();
            }
        };
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.ArrayList;

/**
 * Entries of a key and a value kept in insertion order, reached both by key
 * and by position.
 */
public class SavepointStack {

    private final ArrayList<Object> keys;
    private final ArrayList<Object> values;

    public SavepointStack() {
        this(8);
    }

    public SavepointStack(int capacity) {
        keys = new ArrayList<Object>(capacity);
        values = new ArrayList<Object>(capacity);
    }

    public int size() {
        return keys.size();
    }

    /** Position of the key, -1 when absent. */
    public int indexOf(Object key) {
        return keys.indexOf(key);
    }

    /**
     * Adds an entry at the end unless the key is present.
     * @return False when the key is present already.
     */
    public boolean add(Object key, Object value) {
        if(keys.contains(key))
            return false;
        keys.add(key);
        values.add(value);
        return true;
    }

    /** Adds an entry at the end, whether the key is present or not. */
    public void push(Object key, Object value) {
        keys.add(key);
        values.add(value);
    }

    /** Sets the value of the key, adding the entry at the end when absent. */
    public Object put(Object key, Object value) {
        int index = keys.indexOf(key);
        if(index == -1) {
            keys.add(key);
            values.add(value);
            return null;
        }
        return values.set(index, value);
    }

    /** The value of the key, null when absent. */
    public Object get(Object key) {
        int index = keys.indexOf(key);
        return index == -1 ? null : values.get(index);
    }

    public Object find(Object key) {
        return get(key);
    }

    /** The value at the position. */
    public Object get(int index) {
        return values.get(index);
    }

    public Object getAt(int index) {
        return values.get(index);
    }

    public Object elementAt(int index) {
        return values.get(index);
    }

    public Object getValues(int index) {
        return values.get(index);
    }

    /** The key at the position. */
    public Object getRow(int index) {
        return keys.get(index);
    }

    /** Removes the entry of the key. @return Its value, or null. */
    public Object remove(Object key) {
        int index = keys.indexOf(key);
        if(index == -1)
            return null;
        keys.remove(index);
        return values.remove(index);
    }

    /** Removes the entries from the position on. */
    public void truncate(int index) {
        while(keys.size() > index) {
            keys.remove(keys.size() - 1);
            values.remove(values.size() - 1);
        }
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.HashMap;

/**
 * Objects kept by an int key.
 */
public class IntKeyCache {

    private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

    public Object get(int key) {
        return map.get(key);
    }

    /** @return The object the key held before, or null. */
    public Object put(int key, Object value) {
        return map.put(key, value);
    }

    public Object remove(int key) {
        return map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    /** The keys, as Integer elements. */
    public ObjectList keys() {
        ObjectList keys = new ObjectList();
        for(Integer key : map.keySet())
            keys.add(key);
        return keys;
    }
}

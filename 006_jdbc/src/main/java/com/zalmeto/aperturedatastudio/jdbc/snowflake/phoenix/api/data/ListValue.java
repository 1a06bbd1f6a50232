package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about an ARRAY data type.
 */
public abstract class ListValue extends DataValue {
    /**
     * May contain null slots, which insert with canReplace can fill.
     */
    List<DataValue> items;

    ListValue(String name) {
        super(name);
        items = new ArrayList<>();
    }

    ListValue(String name, int size) {
        super(name);
        items = new ArrayList<>(size);
    }

    /** Adds a new item to the end of the list. */
    public void add(DataValue value) {
        insert(value, false);
    }

    /** Inserts a new item into the list, into the first empty slot if canReplace is set. */
    public int insert(DataValue value, boolean canReplace) {
        // For example, with [a,null,c], insert(x,true) returns 1 and insert(x,false) returns 3.
        int size = items.size();
        int slot = size;

        if (canReplace) {
            for (int i = 0; i < size; ++i) {
                if (null == items.get(i)) {
                    slot = i;
                    break;
                }
            }
        }

        if (slot == size) {
            items.add(value);
        } else {
            items.set(slot, value);
        }

        return slot;
    }

    /** Get a specific item by index. */
    public DataValue getItem(int i) {
        return items.get(i);
    }

    /** Get all items */
    public List<DataValue> getItems() {
        // Returns the live list, not a copy, so changes made through it affect this value.
        return items;
    }

    /** Get number of elements. */
    @Override
    public int size() {
        return items.size();
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        s.append('[');
        boolean f = true;
        for (DataValue v : items) {
            if (f) {
                f = false;
            } else {
                s.append(',');
            }
            if (v == null) {
                s.append("null");
            } else {
                // Items are written without their names, unlike map fields.
                v.appendValue(s, false);
            }
        }
        s.append(']');
        return s;
    }

}

/*
 * Holds an ordered list of child values and renders it as a JSON array without keys, printing null
 * slots as null; subclasses supply the type and the binary form. Items are appended, or with
 * reuseRows they fill the first empty slot.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayValue extends Value {

    /**
     * May hold null slots; addItem with reuseRows fills the first of them before the list grows.
     */
    List<Value> items;

    ArrayValue(String name) {
        super(name);
        items = new ArrayList<>();
    }

    ArrayValue(String name, int count) {
        super(name);
        items = new ArrayList<>(count);
    }

    public void add(Value item) {
        addItem(item, false);
    }

    /**
     * Returns the index used. Example: with items [x, null, y] and reuseRows true the item lands
     * at 1; with false, or with no null slot, it is appended at 3.
     */
    public int addItem(Value item, boolean reuseRows) {
        int m = items.size();
        int pos = m;
        if (reuseRows) {
            for (int i = 0; i < m; i++) {
                Value row = items.get(i);
                if (null == row) {
                    pos = i;
                    break;
                }
            }
        }
        if (pos == m) {
            items.add(item);
        } else {
            items.set(pos, item);
        }
        return pos;
    }

    public Value getItem(int index) {
        return items.get(index);
    }

    /**
     * Returns the live list, so changes made through it alter this array.
     */
    public List<Value> getItems() {
        return items;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendKey) {
        if (appendKey) {
            appendKey(sb);
        }
        sb.append('[');
        boolean first = true;
        for (Value item : items) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            if (item == null) {
                sb.append("null");
            } else {
                item.appendJson(sb, false);
            }
        }
        sb.append(']');
        return sb;
    }
}

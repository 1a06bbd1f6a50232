package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects by name and by position, in the order added (HSQLDB's HashMappedList): the columns of a
 * table or the tables of a schema. Putting a name again replaces its object in place.
 */
public class ColumnMap {

    private final List<String> keys = new ArrayList<String>();
    private final List<Object> values = new ArrayList<Object>();
    private final Map<String, Integer> positions = new HashMap<String, Integer>();

    /** Adds the object under the name, or replaces the one the name has; false when replaced. */
    public boolean put(String key, Object value) {
        Integer i = positions.get(key);
        if (i != null) {
            values.set(i.intValue(), value);
            return false;
        }
        positions.put(key, Integer.valueOf(keys.size()));
        keys.add(key);
        values.add(value);
        return true;
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String key) {
        Integer i = positions.get(key);
        return i == null ? null : values.get(i.intValue());
    }

    /** The position of the name, -1 when absent. */
    public int indexOf(String key) {
        Integer i = positions.get(key);
        return i == null ? -1 : i.intValue();
    }

    public int size() {
        return values.size();
    }
}

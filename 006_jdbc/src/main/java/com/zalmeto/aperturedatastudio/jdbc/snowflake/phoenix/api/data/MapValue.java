package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds information about an OBJECT or STRUCT data type; the children are kept by name.
 */
public abstract class MapValue extends DataValue implements Iterable<Map.Entry<String, DataValue>> {
    /**
     * LinkedHashMap keeps insertion order. Replacing a key's value keeps its original position.
     */
    protected LinkedHashMap<String, DataValue> fields;

    MapValue(String name) {
        super(name);
        fields = new LinkedHashMap<>();
    }

    MapValue(String name, int size) {
        super(name);
        fields = new LinkedHashMap<>(size);
    }

    @Override
    public int size() {
        return fields.size();
    }

    @Override
    public Iterator<Map.Entry<String, DataValue>> iterator() {
        // Iterates the live map, so modifying fields during iteration throws
        // ConcurrentModificationException.
        return fields.entrySet().iterator();
    }

    /** Get all keys */
    public String[] getKeys() {
        return fields.keySet().toArray(new String[fields.size()]);
    }

    /** Get all values */
    public DataValue[] getValues() {
        return fields.values().toArray(new DataValue[fields.size()]);
    }

    /**
     * Selects one item either by name or, when the name starts with "~", by pattern matching.
     * 
     * @return null if field not found or the DataValue specified.
     */
    public DataValue getField(String name) {

        DataValue data = null;

        // A lone "~" is looked up literally. For example, "~addr.*" matches a field named
        // "address".
        if (name.startsWith("~") && name.length() != 1) {
            data = findField(name.substring(1));
        } else {
            data = fields.get(name);
        }
        return data;
    }

    /** Find a field by a regular expression. */
    public DataValue findField(String pattern) {
        DataValue result = null;
        // Compiled on every call. An invalid pattern throws PatternSyntaxException.
        Pattern regex = Pattern.compile(pattern);
        for (DataValue v : fields.values()) {
            if (v == null) {
                continue;
            }
            // matches() requires the whole name to match. The first hit in insertion order wins,
            // and null entries are skipped.
            if (regex.matcher(v._name).matches()) {
                result = v;
                break;
            }
        }
        return result;
    }

    /** Set or modify a field in this object. */
    public void updateField(DataValue value) {
        if (value instanceof NullData) {
            // a null value removes the field completely
            fields.remove(value._name);
        } else {
            // Keyed by the value's own name, so an existing field with that name is replaced in
            // place.
            fields.put(value._name, value);
        }
    }

    /** Put a field into this object, keyed by its name. */
    public void putField(DataValue value) {
        // Unlike updateField, a NullData is stored as an entry rather than removing the field.
        fields.put(value._name, value);
    }

    /** Put a field into this object if the field is not null. */
    public void putIfNotNull(DataValue value) {
        if (value != null) {
            fields.put(value._name, value);
        }
    }

    @Override
    public StringBuilder appendValue(StringBuilder s, boolean addName) {
        if (addName) {
            appendName(s);
        }
        s.append('{');
        boolean f = true;
        for (DataValue v : fields.values()) {
            if (f) {
                f = false;
            } else {
                s.append(',');
            }
            if (v == null) {
                s.append("null");
            } else {
                v.appendValue(s, true);
            }
        }
        s.append('}');
        return s;
    }

    /**
     * Returns a MapData with the same name. The children are shared, not cloned, and are re-keyed
     * by their own names.
     */
    public MapData toStructCopy() {
        MapData child = new MapData(this._name);
        for (DataValue item : fields.values()) {
            child.entries.put(item._name, item);
        }
        return child;
    }

    /** Delete a field from the object. */
    public void removeField(String key) {
        fields.remove(key);
    }

}

/*
 * Holds an ordered map from keys to DataValue children, renders it as text and as a tagged binary
 * record, and updates it row by row from ResultBatch data while a MetaPath is walked. Entries live
 * in a LinkedHashMap, so insertion order drives get(int), appendValue, toString and writeTo alike.
 * A lazily built entry array backs indexed access, and each mutating method in this class resets
 * it to null. setPath, setPathCreate and removePath read the key from the last result column of a
 * row, descend into child containers while path entries remain, and change this map only at the
 * final path position.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ByteConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapData extends DataValue implements Iterable<java.util.Map.Entry<Object, DataValue>> {
    public static final String KEY_NAME = "KEY";
    public static final String VALUE_NAME = "VALUE";

    public static final int KEY_INDEX = 0;
    public static final int VALUE_INDEX = 1;

    public MapData(String name) {
        super(name);
    }

    /**
     * Gets the entry that corresponds to a given index.
     *
     * @param index The index.
     * @return A Map entry.
     */
    public java.util.Map.Entry<Object, DataValue> get(int index) {
        // To access entry by index the entries of LinkedHashMap are converted to array.
        if (entryArray == null) {
            int i = 0;
            // The snapshot is sized from the current entry count and filled in iteration order, so
            // index 0 is the first key inserted.
            entryArray = new java.util.Map.Entry[(entries.size())];
            for (java.util.Map.Entry<Object, DataValue> e : entries.entrySet()) {
                entryArray[i++] = e;
            }
        }
        // An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException, so on an empty map
        // every index throws.
        return entryArray[index];
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.Map;
    }

    /**
     * A null value is allowed and marks a key that is present without a child, which setPath
     * stores for key-only rows.
     */
    protected Map<Object, DataValue> entries = new LinkedHashMap<Object, DataValue>();
    java.util.Map.Entry<Object, DataValue>[] entryArray;

    /**
     * Adds a key-value pair to the map.
     *
     * @param key   The key.
     * @param value A data value.
     */
    public void put(Object key, DataValue value) {
        entries.put(key, value);
        // Cleared so the next get(int) rebuilds the snapshot from the changed map.
        entryArray = null;
    }

    /**
     * The count of key-value pair is the size of map.
     */
    @Override
    public int size() {
        return entries.size();
    }

    /**
     * Gets a key-value pair iterator over the key and entry values.
     */
    @Override
    public Iterator<Map.Entry<Object, DataValue>> iterator() {
        return entries.entrySet().iterator();
    }

    @Override
    public StringBuilder appendValue(StringBuilder b, boolean isRoot) {
        if (isRoot) {
            appendName(b);
        }

        b.append('{');
        boolean first = true;
        for (Map.Entry<Object, DataValue> e : entries.entrySet()) {
            if (!first) {
                b.append(',');
            }
            first = false;

            // Keys are written through toString, so keys 1 and "1" print as the same quoted text.
            ByteConverter.appendQuoted(b, e.getKey().toString());
            b.append(':');
            // A null child prints as the literal null, matching the placeholder setPath stores.
            if (e.getValue() == null) {
                b.append("null");
            } else {
                e.getValue().appendValue(b, false);
            }
        }
        b.append('}');
        return b;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(_name).append(":Map:[");

        boolean first = true;
        for (Map.Entry<Object, DataValue> entry : entries.entrySet()) {
            if (first) {
                first = false;
            } else {
                b.append(',');
            }

            b.append(entry.getKey()).append('=').append(entry.getValue());
        }
        b.append(']');
        return b.toString();
    }

    @Override
    public void writeTo(ByteBuilder buffer) {
        // Layout: type tag byte, entry count, then per entry the key's character length, the key
        // text and the value's own record. For example, one entry "ab" produces tag, 1, 2, "ab",
        // then the child's bytes.
        buffer.appendByte((byte) 77);

        buffer.appendInt(entries.size());
        for (Map.Entry<Object, DataValue> entry : entries.entrySet()) {
            String key = entry.getKey().toString();
            buffer.appendInt(key.length());
            buffer.appendText(key);

            DataValue value = entry.getValue();
            if (null != value) {
                value.writeTo(buffer);
            } else {
                // A null child still needs a record so that readers stay aligned with the entry
                // count.
                NullData.writeNull(buffer);
            }
        }
    }

    /*
        Support for MetaPath
     */
    protected DataValue getValue(Object key) {
        return entries.get(key);
    }

    protected boolean removeValue(Object key) {
        // The snapshot is cleared even when nothing is removed. Returns false for a key mapped to
        // a null placeholder, even though that key is removed.
        entryArray = null;
        if (entries.remove(key) != null) {
            return true;
        }

        return false;
    }

    private Object readValue(ResultBatch result, int rowIndex, boolean writeVerb) {
        Object[] values;

        values = result.rows[rowIndex];

        // The value is taken from the last result column of the row
        Object value = values[result.resultColumns.length - 1];

        return value;
    }

    private Object readSelectedValue(ResultBatch result, int rowIndex, boolean writeVerb, boolean selectedValue) {
        Object value = null;

        Object[] values;

        // Reads the current row when selectedValue is set or no key rows were captured, otherwise
        // the keyRows row, which holds the key as it was before the change.
        if (selectedValue || result.keyRows[0] == null) {
            values = result.rows[rowIndex];
        } else {
            values = result.keyRows[rowIndex];
        }

        value = values[result.resultColumns.length - 1];

        return value;
    }

    @Override
    public boolean setPath(MetaPath.MetaEntry[] path, int posPath, ResultBatch result, int posBatch, int col) {
        boolean ok = true;

        // name is the cell being set and value is the row's key; the two differ whenever col is
        // not the key column.
        Object name = result.rows[posBatch][col];
        Object value = readValue(result, posBatch, false);
        entryArray = null;

        DataValue entry = getValue(value);

        // Error 9984 is raised when col holds a name other than the row's key and that name
        // already has an entry.
        if (col < result.resultColumns.length && !value.equals(name)) {
            if (null != getValue(name)) {
                throw PhoenixErrorFactory.createErrorForCode(9984);
            }
        }

        // Intermediate path step: the child under the key is reused or created from this path
        // entry, then the next level handles it.
        if ((posPath + 1) != path.length) {
            MetaPath.MetaEntry e = path[posPath];

            if (entry == null) {
                entry = ValueFactory.INSTANCE.createContainer(e);
                entries.put(value, entry);
            }

            ok = entry.setPath(path, posPath + 1, result, posBatch, col);
        } else {
            // At the last path position, a column inside resultColumns only registers the key,
            // replacing any existing child with null. A column past them carries the value, which
            // is wrapped with that column's data type.
            if (col < result.resultColumns.length) {
                entries.put(value, null);
            } else {
                ColumnType type = result.columns[col].getDataType();
                entry = ValueFactory.INSTANCE.createTyped(MapData.VALUE_NAME, type, result.rows[posBatch][col]);
                entries.put(value, entry);
            }
        }

        return ok;
    }

    @Override
    public boolean setPathCreate(MetaPath.MetaEntry[] path, int posPath, ResultBatch result, int posBatch, int col) {
        boolean ok = true;

        Object name = readSelectedValue(result, posBatch, true, true);
        Object value = readSelectedValue(result, posBatch, true, false);
        entryArray = null;

        if ((posPath + 1) != path.length) {
            // The child is looked up under the new key first, then under the old key, and a newly
            // created container is filed under the new key.
            DataValue entry = getValue(name);

            if (entry == null) {
                entry = getValue(value);
            }

            if (entry == null) {
                entry = ValueFactory.INSTANCE.createContainer(path[posPath]);
                entries.put(name, entry);
            }

            ok = entry.setPathCreate(path, posPath + 1, result, posBatch, col);
        } else {
            if (col < result.resultColumns.length) {
                // Rename: the child moves from the old key to the new key and goes to the end of
                // the order. For example, {a:1,b:2} with old key a and new key c becomes
                // {b:2,c:1}.
                if (!entries.containsKey(name) && entries.containsKey(value)) {
                    DataValue newValue = entries.remove(value);
                    entries.put(name, newValue);
                }
            } else {
                ColumnType type = result.columns[col].getDataType();
                DataValue entry = ValueFactory.INSTANCE.createTyped(MapData.VALUE_NAME, type, result.rows[posBatch][col]);

                // Setting a value under a changed key drops the old key's entry so that the map
                // does not keep both.
                if (!name.equals(value)) {
                    entries.remove(value);
                }

                entries.put(name, entry);
            }
        }

        return ok;
    }

    @Override
    public boolean removePath(MetaPath.MetaEntry[] path, int pos, ResultBatch result, int posBatch) {
        boolean ok = false;

        Object value = readValue(result, posBatch, false);

        DataValue entry = getValue(value);

        // Intermediate steps only delegate and never create children, so a missing child yields
        // false. The last step removes the key from this map.
        if ((pos + 1) < path.length) {
            ok = entry != null && entry.removePath(path, pos + 1, result, posBatch);
        } else {
            ok = removeValue(value);
        }

        return ok;
    }
}

/*
 * Holds a map-typed value as an insertion-ordered set of keyed child values, and renders it as
 * JSON, as text or in a tagged binary form. Row batches drive its contents: setValueAt,
 * updateValueAt and removeValueAt take the entry key from the last key column of a row. They then
 * either recurse into a child value when the metadata path goes deeper, or store, rename or drop
 * the leaf here. A positional cache of entries is read by getEntry and reset by put, remove and
 * the set and update methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.JsonSerializer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapNode extends Value implements Iterable<Map.Entry<Object, Value>> {

  public static final String KEY = "KEY";
  public static final String VALUE = "VALUE";
  public static final int KEY_INDEX = 0;
  public static final int VALUE_INDEX = 1;

  /**
   * Keeps insertion order, so iteration, JSON output, binary output and getEntry indexes all
   * follow the order keys were first added; putting an existing key again keeps its place.
   */
  protected Map<Object, Value> entries = new LinkedHashMap<>();
  /**
   * Lazy positional copy of the entries; null means it must be rebuilt, so a change to entries has
   * to reset it or getEntry would return stale entries.
   */
  Map.Entry<Object, Value>[] entryArray;

  public MapNode(String key) {
    super(key);
  }

  /**
   * The array is built on the first call after a change, in the map's order; index must be below
   * the size.
   */
  public Map.Entry<Object, Value> getEntry(int index) {
    if (entryArray == null) {
      int i = 0;
      entryArray = new Map.Entry[entries.size()];
      for (Map.Entry<Object, Value> entry : entries.entrySet()) {
        entryArray[i++] = entry;
      }
    }
    return entryArray[index];
  }

  @Override
  public DataType getType() {
    return DataType.Map;
  }

  public void put(Object key, Value valuePair) {
    entries.put(key, valuePair);
    // Drop the cached array so the next getEntry sees the new or replaced entry.
    entryArray = null;
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override public Iterator<Map.Entry<Object, Value>> iterator() {
    return entries.entrySet().iterator();
  }

  /**
   * Entry keys are written through toString and quoted, and a null entry value is written as the
   * literal null rather than delegated.
   */
  @Override public StringBuilder appendJson(final StringBuilder sb, final boolean quote) {
    if (quote) {
      appendKey(sb);
    }
    sb.append('{');
    boolean first = true;
    for (Map.Entry<Object,Value> entry : entries.entrySet()) {
      if (!first) {
        sb.append(',');
      }
      first = false;
      JsonSerializer.appendQuoted(sb, entry.getKey().toString());
      sb.append(':');
      if (entry.getValue() == null) {
        sb.append("null");
      } else {
        entry.getValue().appendJson(sb, false);
      }
    }
    sb.append('}');
    return sb;
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(_name).append(":Map:[");
    boolean first = true;
    for (Map.Entry<Object,Value> entry : entries.entrySet()) {
      if (!first) {
        sb.append(',');
      }
      else {
        first = false;
      }
      sb.append(entry.getKey()).append('=').append(entry.getValue());
    }
    sb.append(']');
    return sb.toString();
  }


  /**
   * Writes a type tag byte, the entry count, then for each entry the key's character length, the
   * key text and the value; a null value gets the same marker NullValue writes, so every entry is
   * followed by a tagged value.
   */
  @Override public void writeTo(final ByteBuilder buf) {
    buf.writeByte((byte) 77);
    buf.writeInt(entries.size());
    for (Map.Entry<Object, Value> entry : entries.entrySet()) {
      String key = entry.getKey().toString();
      buf.writeInt(key.length());
      buf.writeString(key);
      Value valuePair = entry.getValue();
      if (valuePair == null) {
        NullValue.writeNull(buf);
      }
      else {
        valuePair.writeTo(buf);
      }
    }
  }

  protected Value get(Object key) {
    return entries.get(key);
  }

  /**
   * Checks containsKey first because a present key may map to null, which the result of Map.remove
   * alone could not tell apart from an absent key.
   */
  protected boolean remove(Object key) {
    entryArray = null;
    boolean found = entries.containsKey(key);
    entries.remove(key);
    return found;
  }

  /**
   * Takes the row's last key column as the map key: with two key columns and the row ["a", "k1",
   * 5] that is index 1, so "k1". The flag is not read.
   */
  private Object lookupValue(RowBatch batch, int row, boolean updateLookup) {
    return batch.rows[row][batch.keyColumns.length-1];
  }

  // Reads the last key column of the row, from the group keys unless fromKey is set or none exist
  private Object lookupValueAt(RowBatch batch, int row, boolean updateLookup, boolean fromKey) {
    Object[] row_values = null;
    if (fromKey || batch.groupKeys[0] == null) {
      row_values = batch.rows[row];
    }
    else {
      row_values = batch.groupKeys[row];
    }
    return row_values[batch.keyColumns.length-1];
  }

  /**
   * Places one source column of a row into this map at step di of the metadata path.
   */
  @Override
  public boolean setValueAt(final MetaPath.MetaEntry[] mePath, final int di, final RowBatch batch,
      final int row, final int srcColumn) {
    boolean success = true;
    Object key2 = batch.rows[row][srcColumn];
    Object updatedKey = lookupValue(batch, row, false);
    Value value = get(updatedKey);
    entryArray = null;
    // Writing a key column whose value differs from the row's map key fails with error 9984 when
    // that value already names another entry, so two entries are never merged.
    if (srcColumn < batch.keyColumns.length && !updatedKey.equals(key2) && entries.containsKey(key2)) {
      throw ExceptionFactory.newException(9984);
    }
    // Not the last path step: the value under the key is a nested node, created from this step's
    // metadata when absent, and it handles the rest of the path.
    if (di+1 != mePath.length) {
      MetaPath.MetaEntry me = mePath[di];
      if (value == null) {
        value = ValueFactory.INSTANCE.forMetadata(me);
        entries.put(updatedKey, value);
      }
      success = value.setValueAt(mePath, di+1, batch, row, srcColumn);
    }
    else if (srcColumn < batch.keyColumns.length) {
      // At the leaf, a key column stores the key with a null value, replacing any value already
      // there.
      entries.put(updatedKey, null);
    }
    else {
      // A data column becomes a value of the column's declared type under the fixed name VALUE,
      // replacing any earlier value for the key.
      DataType dt = batch.columns[srcColumn].getPxSqlType();
      value = ValueFactory.INSTANCE.forceValue(VALUE, dt, batch.rows[row][srcColumn]);
      entries.put(updatedKey, value);
    }
    return success;
  }

  @Override
  public boolean updateValueAt(final MetaPath.MetaEntry[] mePath, final int mei,
      final RowBatch batch, final int row, final int dstIndex) {
    boolean success = true;
    // culledKey comes from the row itself, updatedKey from the row's group keys, or from the row
    // when no group keys exist; when they differ the entry moves from updatedKey to culledKey.
    Object culledKey = lookupValueAt(batch, row, true, true);
    Object updatedKey = lookupValueAt(batch, row, true, false);
    entryArray = null;
    // Nested step: use an existing child under culledKey, else one under updatedKey; a newly
    // created child is stored under culledKey.
    if (mei+1 != mePath.length) {
      Value value = get(culledKey);
      if (value == null) {
        value = get(updatedKey);
      }
      if (value == null) {
        value = ValueFactory.INSTANCE.forMetadata(mePath[mei]);
        entries.put(culledKey, value);
      }
      success = value.updateValueAt(mePath, mei+1, batch, row, dstIndex);
    }
    else if (dstIndex < batch.keyColumns.length) {
      // key value, rename updatedKey to culledKey if it exists
      if (!entries.containsKey(culledKey) && entries.containsKey(updatedKey)) {
        // Example: group key "old", row key "new"; the value under "old" is put under "new", which
        // goes to the end of the iteration order.
        Value value = entries.remove(updatedKey);
        entries.put(culledKey, value);
      }
    }
    else {
      DataType dataType = batch.columns[dstIndex].getPxSqlType();
      Value value = ValueFactory.INSTANCE.forceValue(VALUE, dataType, batch.rows[row][dstIndex]);
      // When the keys differ the old entry is dropped so the new value lives only under culledKey.
      if (!culledKey.equals(updatedKey)) {
        entries.remove(updatedKey);
      }
      entries.put(culledKey, value);
    }
    return success;
  }

  @Override
  public boolean removeValueAt(final MetaPath.MetaEntry[] mePath, final int mei, final RowBatch batch,
      final int row) {
    boolean success = false;
    // The entry key is the row's last key column, as in setValueAt.
    Object key = lookupValue(batch, row, false);
    Value value = get(key);
    // Deeper path: success needs an existing child that reports its own removal; at the leaf the
    // key is removed here and the result says whether it was present.
    if (mei+1 < mePath.length) {
      success = value != null && value.removeValueAt(mePath, mei+1, batch, row);
    }
    else {
      success = remove(key);
    }
    return success;
  }
}

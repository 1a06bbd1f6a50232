/*
 * Keeps a user-defined type's fields in a name-keyed map with insertion order, and applies
 * MetaPath entries to set, create or remove nested fields from a ResultBatch cell. Each step looks
 * up the child named by the entry, the set methods create it with ValueFactory if missing, and the
 * call recurses with the next index; the last step stores or deletes the value. A UDT child met by
 * a Map entry is first replaced with a MapData copy.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Holds information regarding a UDT data type; its fields are stored by name, in insertion order.
 */
public class UdtValue extends MapValue {
    /**
     * Positions of the first and second field in insertion order; the map is keyed by field name.
     */
    protected static final int FIRST_INDEX  = 0;
    protected static final int SECOND_INDEX = 1;

    public UdtValue(String name) {
        super(name);
    }

    public UdtValue(String name, int capacity) {
        super(name, capacity);
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.UDT;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append(_name).append(":UDT:{");

        boolean gotFirst = true;
        for (DataValue v : fields.values()) {
            if (gotFirst) {
                gotFirst = false;
            } else {
                s.append(',');
            }
            if (v == null) {
                s.append("Null");
                continue;
            }

            // Each child's toString already starts with its name, so a double field a holding 1.0
            // shows as a=a:Double:1.0; null entries show Null.
            s.append(v._name).append('=').append(v.toString());
        }
        s.append('}');
        return s.toString();
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        // Encoding is a marker byte, the field count, then for each field in insertion order the
        // name length, the name text and the child's own encoding.
        buf.appendByte((byte) 85);
        buf.appendInt(fields.size());
        for (DataValue v : fields.values()) {
            String vn = v._name;
            buf.appendInt(vn.length());
            buf.appendText(vn);

            v.writeTo(buf);
        }
    }

    /**
     * getKeys copies the key set into a fresh array on every call, so positional access costs time
     * linear in the field count; with no fields the result is null.
     */
    protected DataValue getFirstField() {
        return fields.size() > FIRST_INDEX ? fields.get(getKeys()[FIRST_INDEX]) : null;
    }

    protected DataValue getSecondField() {
        return fields.size() > SECOND_INDEX ? fields.get(getKeys()[SECOND_INDEX]) : null;
    }

    protected void setSecondField(DataValue second) {
        // The current second entry is removed before the put, and a new key is appended at the
        // end, so with fields a,b,c setting d gives a,c,d, while a name already present is
        // replaced in place.
        if (fields.size() > SECOND_INDEX) {
            fields.remove(getKeys()[SECOND_INDEX]);
        }
        fields.put(second._name, second);
    }

    /**
     * One path step per call: the pre-increment below moves path_idx past the current entry, so a
     * call with index 0 on a two-entry path recurses once and the child call writes the cell.
     */
    @Override
    public boolean setPath(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row, int col) {
        boolean ok = true;
        UdtValue udtParent = this;
        MetaPath.MetaEntry pathItem = path[path_idx];

        // reached the final element in the path, update the value
        if (++path_idx == path.length) {
            Column column = result.columns[col];
            String columnName = column.getDefinition().getName();
            Object o = result.rows[row][col];

            DataValue newItem;
            // UDT columns become binary values, VarChar columns raw strings, and all other columns
            // typed values built from the column's data type.
            if (column.isUdt()) {
                newItem = ValueFactory.INSTANCE.createBinary(columnName, (BinaryValue) o);
            } else if (column.isVarChar()) {
                newItem = ValueFactory.INSTANCE.createRaw(columnName, (String) o);
            } else {
                newItem = ValueFactory.INSTANCE.createTyped(columnName, column.getDataType(), o);
            }
            // updateField drops the field instead of storing it when the factory returns NullData.
            udtParent.updateField(newItem);
            return ok;
        }

        // A name starting with ~ is matched by getField as a regex against child names.
        DataValue nextItem = udtParent.getField(pathItem.stringValue);
        if (nextItem == null) {
            nextItem = ValueFactory.INSTANCE.createContainer(pathItem);
            udtParent.putField(nextItem);

        } else if (nextItem.getValueType() == ColumnType.UDT && pathItem.type == ColumnType.Map) {
            // Non conform path!!!
            nextItem = ((UdtValue) nextItem).toStructCopy();
            // toStructCopy keeps the same name, so the copy replaces the UDT in place and keeps
            // its insertion position.
            udtParent.updateField(nextItem);
        }

        return nextItem.setPath(path, path_idx, result, row, col);
    }

    @Override
    public boolean setPathCreate(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row, int col) {
        boolean ok = true;
        UdtValue udtParent = this;
        MetaPath.MetaEntry pathItem = path[path_idx];

        // reached the final element in the path, update the value
        if (++path_idx == path.length) {
            Column column = result.columns[col];
            String columnName = column.getDefinition().getName();
            Object o = result.rows[row][col];

            DataValue newItem;
            if (column.isUdt()) {
                newItem = ValueFactory.INSTANCE.createBinary(columnName, (BinaryValue) o);
            } else if (column.isVarChar()) {
                newItem = ValueFactory.INSTANCE.createRaw(columnName, (String) o);
            } else {
                newItem = ValueFactory.INSTANCE.createTyped(columnName, column.getDataType(), o);
            }
            udtParent.updateField(newItem);
            return ok;
        }

        DataValue nextItem = udtParent.getField(pathItem.stringValue);
        if (nextItem == null) {
            nextItem = ValueFactory.INSTANCE.createContainer(pathItem);
            udtParent.putField(nextItem);
        }

        // Unlike setPath, this check also runs on a container just created above, so a freshly
        // created UDT is converted too.
        if (nextItem.getValueType() == ColumnType.UDT && pathItem.type == ColumnType.Map) {
            // Non conform path!!!
            // The path indicates that this should be a Struct type, but the type is UDT, so it is converted.
            nextItem = ((UdtValue) nextItem).toStructCopy();
            udtParent.updateField(nextItem);
        }

        return nextItem.setPathCreate(path, path_idx, result, row, col);
    }

    @Override
    public boolean removePath(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row) {
        boolean ok = true;

        UdtValue udtParent = this;
        MetaPath.MetaEntry pathItem = path[path_idx];
        boolean lastElement = ++path_idx == path.length;
        DataValue nextItem = udtParent.getField(pathItem.stringValue);
        if (nextItem == null) {
            return false;
        }

        if (lastElement && nextItem.getValueType() != ColumnType.Map) {
            // On the last step a non-Map child is removed by its own name, and the result says
            // whether an entry was there.
            ok = udtParent.fields.remove(nextItem._name) != null;
            return ok;
        }
        if (nextItem.getValueType() == ColumnType.UDT && pathItem.type == ColumnType.Map) {
            // Non conform path!!!
            nextItem = ((UdtValue) nextItem).toStructCopy();
            udtParent.updateField(nextItem);
        }

        return nextItem.removePath(path, path_idx, result, row);
    }
}

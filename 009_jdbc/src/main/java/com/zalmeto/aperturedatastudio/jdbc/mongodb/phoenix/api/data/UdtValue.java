/*
 * A UDT-typed struct that writes itself as a binary node and places row data into a nested tree by
 * walking a MetaPath. The set, update and remove methods each consume one path entry, find or make
 * the child of that name, and pass the rest of the path to that child. At the last entry a leaf is
 * built from the RowBatch cell or removed. When an entry asks for a Map where a UDT child sits,
 * the child is swapped for a MapNode copy before the descent.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

import java.util.Map;

public class UdtValue extends StructValue {
    /**
     * Insertion positions read by the first and second field accessors.
     */
    protected static final int FIRST_INDEX = 0;
    protected static final int SECOND_INDEX = 1;

    public UdtValue(String name) {
        super(name);
    }

    public UdtValue(String name, int count) {
        super(name, count);
    }

    @Override
    public DataType getType() {
        return DataType.UDT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_name).append(":UDT:{");
        boolean first = true;
        for (Value field : fields.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            if (field == null) {
                sb.append("Null");
            } else {
                sb.append(field._name).append('=').append(field.toString());
            }
        }
        sb.append('}');
        return sb.toString();
    }

    @Override
    public void writeTo(ByteBuilder b) {
        // Layout: tag 'U', the field count, then for each field its name length, its name, and the
        // field's own node.
        b.writeByte((byte) 'U');  //  beginUDTNode
        b.writeInt(fields.size());
        for (Map.Entry<String, Value> entry : fields.entrySet()) {
            Value field = entry.getValue();
            b.writeInt(field._name.length());
            b.writeString(field._name);
            field.writeTo(b);
        }
    }

    protected Value getFirstField() {
        // Finds the name by its position in insertion order; returns null when there are too few
        // fields.
        return fields.size() > FIRST_INDEX ? fields.get(getFieldNames()[FIRST_INDEX]) : null;
    }

    protected Value getSecondField() {
        return fields.size() > SECOND_INDEX ? fields.get(getFieldNames()[SECOND_INDEX]) : null;
    }

    /**
     * Removes whichever entry is second in insertion order, if there is one, then puts the value
     * under its own name.
     */
    protected void setSecondField(Value second) {
        if (fields.size() > SECOND_INDEX) {
            fields.remove(getFieldNames()[SECOND_INDEX]);
        }
        fields.put(second._name, second);
    }

    @Override
    public boolean setValueAt(MetaPath.MetaEntry[] parts, int start, RowBatch rb, int rowIndex, int colIndex) {
        boolean isCreated = true;
        UdtValue map = this;
        Value ascendant = null;
        MetaPath.MetaEntry part = parts[start];
        // start is advanced here, so the recursion resumes at the next entry. With parts [a, b, c]
        // and start 0, this struct descends into a, a descends into b, and b stores the leaf
        // because c is the last entry.
        final int end = ++start;
        if (end != parts.length) {
            Value field = map.getField(part.name);
            if (field == null) {
                // A missing child is created from the entry's metadata and added before the
                // descent, so intermediate levels appear on demand.
                field = ValueFactory.INSTANCE.forMetadata(part);
                map.addField(field);
            } else if (field.getType() == DataType.UDT && part.type == DataType.Map) {
                // The MapNode copy replaces the UDT under the same name, and the descent continues
                // into the copy.
                field = ((UdtValue) field).copyAsMap();
                map.putOrRemoveField(field);
            }
            isCreated = field.setValueAt(parts, start, rb, rowIndex, colIndex);
        } else {
            // The leaf is keyed by the column's name, not by part.name. Raw columns become binary
            // values, jsonified ones are built from their JSON string, and the rest are coerced to
            // the column's data type; a NullValue result removes the key.
            ColumnMetadata2 cm = rb.columns[colIndex];
            String name = cm.getColumn().getName();
            Object data = rb.rows[rowIndex][colIndex];
            Value newValue;
            if (cm.isRawData()) {
                newValue = ValueFactory.INSTANCE.ofBinary(name, (BinaryValue) data);
            } else if (cm.isJsonified()) {
                newValue = ValueFactory.INSTANCE.ofJson(name, (String) data);
            } else {
                newValue = ValueFactory.INSTANCE.forceValue(name, cm.getDataType(), data);
            }
            map.putOrRemoveField(newValue);
        }
        return isCreated;
    }

    @Override
    public boolean updateValueAt(MetaPath.MetaEntry[] parts, int start, RowBatch rb, int rowIndex, int colIndex) {
        boolean isCreated = true;
        UdtValue map = this;
        Value ascendant = null;
        MetaPath.MetaEntry part = parts[start];
        final int end = ++start;
        if (end != parts.length) {
            Value field = map.getField(part.name);
            if (field == null) {
                field = ValueFactory.INSTANCE.forMetadata(part);
                map.addField(field);
            }
            // Unlike in setValueAt, this check also applies to a child created just above.
            if (field.getType() == DataType.UDT && part.type == DataType.Map) {
                field = ((UdtValue) field).copyAsMap();
                map.putOrRemoveField(field);
            }
            isCreated = field.updateValueAt(parts, start, rb, rowIndex, colIndex);
        } else {
            ColumnMetadata2 cm = rb.columns[colIndex];
            String name = cm.getColumn().getName();
            Object data = rb.rows[rowIndex][colIndex];
            Value newValue;
            if (cm.isRawData()) {
                newValue = ValueFactory.INSTANCE.ofBinary(name, (BinaryValue) data);
            } else if (cm.isJsonified()) {
                newValue = ValueFactory.INSTANCE.ofJson(name, (String) data);
            } else {
                newValue = ValueFactory.INSTANCE.forceValue(name, cm.getDataType(), data);
            }
            map.putOrRemoveField(newValue);
        }
        return isCreated;
    }

    @Override
    public boolean removeValueAt(MetaPath.MetaEntry[] paths, int start, RowBatch rb, int rowIndex) {
        final UdtValue updateTarget = this;
        final MetaPath.MetaEntry part = paths[start++];
        boolean isDeleted;
        final Value field = updateTarget.getField(part.name);
        if (field == null) {
            // Returns false when the named child is absent, so a removal creates nothing along the
            // path.
            return false;
        }
        // At the last entry a non-Map child is removed directly; a Map child is still called, with
        // start equal to the path length.
        if (start == paths.length && field.getType() != DataType.Map) {
            isDeleted = updateTarget.fields.remove(field._name) != null;
        } else {
            final Value field1;
            if (field.getType() == DataType.UDT && part.type == DataType.Map) {
                field1 = ((UdtValue) field).copyAsMap();
                updateTarget.putOrRemoveField(field1);
            } else {
                field1 = field;
            }
            isDeleted = field1.removeValueAt(paths, start, rb, rowIndex);
        }
        return isDeleted;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.TimestampType;

import java.sql.Types;

/**
 * A record node whose child values are kept by name, plus a small bit field holding the row's new,
 * dirty and deleted state.
 */
public class Row extends StructValue {

    public Row() {
        super(null);
    }

    /**
     * Get the Phoenix data type for this data object.
     *
     * @return a Phoenix-specific data type.
     */
    @Override
    public DataType getType() {
        return DataType.Row;
    }

    // ------------- flags:
    private int flags = 0;

    // ------------- New flag
    public void setNew(boolean isNew) {
        // Bit 1 is the new flag. Setting or clearing it leaves the dirty bit (2) and the deleted
        // bit (4) as they were.
        flags = isNew ? flags | 1 : flags & (~1);
    }

    public boolean isNew() {
        return (flags & 1) != 0;
    }

    // ------------- Dirty flag
    public void setDirty(boolean isDirty) {
        flags = isDirty ? flags | 2 : flags & (~2);
    }

    public boolean isDirty() {
        return (flags & 2) != 0;
    }

    // ------------- Deleted flag
    public void setDeleted(boolean isDeleted) {
        flags = isDeleted ? flags | 4 : flags & (~4);
    }

    public boolean isDeleted() {
        return (flags & 4) != 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Text form is the row name, ":Row:" and the fields in braces; for example, a row r with
        // two fields gives "r:Row:{f1,f2}", each field in its own toString form.
        sb.append(_name).append(":Row:{");

        boolean first = true;
        for (Value field : fields.values()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }

            sb.append(null == field ? "null" : field.toString());
        }

        sb.append('}');

        return sb.toString();
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        // Layout is 'R', the field count, then for each field its name length, the name and the
        // field's own encoding. The length is the name's char count, not a byte count.
        buf.writeByte((byte) 'R');

        // write fields
        buf.writeInt(fields.size());
        for (Value field : fields.values()) {
            buf.writeInt(field._name.length());
            buf.writeString(field._name);

            field.writeTo(buf);
        }
    }

    /**
     * Follows the path from pathIdx. Missing intermediate nodes are created from the entry
     * metadata. The leaf replaces this level's field with a value built from the cell
     * batch.rows[rowNum][columnNum].
     */
    @Override
    public boolean setValueAt(MetaPath.MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum, int columnNum) {
        boolean result = true;

        MetaPath.MetaEntry entry = path[pathIdx];
        ++pathIdx;
        if (pathIdx != path.length) {
            // we haven't yet arrived at node the path point at
            Value existingField = getField(entry.name);
            if (null == existingField) {
                // non-existing node in the path - create appropriate set
                existingField = ValueFactory.INSTANCE.forMetadata(entry);
                addField(existingField);
            } else {
                // A UDT reached through a Map path entry is swapped for a map copy before the
                // descent, so the nested write lands in the node that is actually stored in the
                // row.
                if (existingField.getType() == DataType.UDT
                        && entry.type == DataType.Map) {
                    //convert from UDT to Map
                    Value udtValue = existingField;
                    existingField = ((UdtValue) udtValue).copyAsMap();
                    putOrRemoveField(existingField);
                }
            }

            result = existingField.setValueAt(path, pathIdx, batch, rowNum, columnNum);
        } else {
            // we got to the leaf in the path
            Value existingField = createField(batch.rows[rowNum][columnNum], batch.columns[columnNum]);
            putOrRemoveField(existingField);
        }

        return result;
    }

    /**
     * Same walk as setValueAt, but intermediate nodes receive updateValueAt.
     */
    @Override
    public boolean updateValueAt(MetaPath.MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum, int columnNum) {
        boolean result = true;
        // find node in multipart path (with possible creation of intermediate nodes)
        // and update it with the data from the row at `rowNum`
        MetaPath.MetaEntry entry = path[pathIdx];
        ++pathIdx;
        if (pathIdx != path.length) {
            // we haven't yet arrived at node the path point at
            Value existingField = getField(entry.name);
            if (null == existingField) {
                // non-existing node in the path - create appropriate set
                existingField = ValueFactory.INSTANCE.forMetadata(entry);
                addField(existingField);
            } else {
                if (existingField.getType() == DataType.UDT
                        && entry.type == DataType.Map) {
                    //convert from UDT to Map
                    Value udtValue = existingField;
                    Value map = ((UdtValue)udtValue).copyAsMap();
                    existingField = map;
                    putOrRemoveField(existingField);
                }
            }

            result = existingField.updateValueAt(path, pathIdx, batch, rowNum, columnNum);
        } else {
            // we got to the leaf in the path
            Value existingField = createField(batch.rows[rowNum][columnNum], batch.columns[columnNum]);
            putOrRemoveField(existingField);
        }
        return result;
    }

    /**
     * Returns the node to attach for the path from pathIdx, or null when the cell equals the value
     * already held, in which case nothing changes at any level. metaValue is an existing node that
     * may be reused; parentValue is the existing value being compared against.
     */
    public Value resolveNode(Value parentValue, Value metaValue, MetaPath.MetaEntry[] path,
                             int pathIdx, RowBatch batch, int rowNum, int columnNum) {
        Value currentValue;

        MetaPath.MetaEntry entry = path[pathIdx];
        ++pathIdx;
        if (pathIdx != path.length) {
            // we haven't yet arrived at node the path point at
            if (metaValue != null && (StringUtils.isEmpty(metaValue.getName()) ||
                    metaValue.getName().equals(entry.name))) {
                // valid metaValue
                currentValue = metaValue;
                // metaValue is reused only when it has no name or is named like this entry; its
                // child for the next entry becomes the next metaValue.
                metaValue = findChild(metaValue, path, batch, rowNum, pathIdx);
            } else {
                // create metaValue
                currentValue = ValueFactory.INSTANCE.forMetadata(entry);
                metaValue = null;
            }

            if (null != parentValue) {
                boolean parentIsList = parentValue.getType() == DataType.List;

                // make sure that `metaValue` is from parent list if parentValue is list
                if (null == metaValue && parentIsList) {
                    // Under a list with nothing reusable, the list itself becomes the container
                    // the result is added to.
                    currentValue = parentValue;
                    metaValue = null;
                }

                // locate metaValue (if doesn't exist - create it)
                parentValue = findChild(parentValue, path, batch, rowNum, pathIdx);
                // if metaValue is still null but parentValue is list, we have newly
                // created element in the list -
                // propagate the value downwards
                if (null == metaValue && parentIsList) {
                    metaValue = parentValue;
                }
            }

            // A null result from the deeper level means the leaf was unchanged, so this level also
            // returns null and adds nothing.
            parentValue = resolveNode(parentValue, metaValue, path, pathIdx, batch, rowNum, columnNum);
            if (null != parentValue) {
                // we created new node -> add it into construct
                switch (currentValue.getType()) {
                    case UDT:
                        ((UdtValue)currentValue).addField(parentValue);
                        break;

                    case Map:
                        ((MapNode)currentValue).put(path[pathIdx].name, parentValue);
                        break;

                    case List:
                        // For lists, the last key column holds the element index. Null means
                        // append, so a list of 3 items gets index 3. The index returned by add is
                        // written back so later columns of this row address the same element.
                        Integer idx = (Integer) batch.rows[rowNum][batch.keyColumns.length - 1];
                        if (null == idx) {
                            idx = ((ListValue)currentValue).items.size();
                        }

                        idx = ((ListValue)currentValue).add(parentValue, idx);
                        // update nested index into the row
                        batch.rows[rowNum][batch.keyColumns.length - 1] = idx;

                        break;
                }
            } else {
                // if `parentValue` is null that means, that we have value, but it is the same as
                // value stored in the row at `rowNum` -> we shouldn't do anything
                return null;
            }
        } else {
            // we got to the leaf in the path
            Object metadata = batch.rows[rowNum][columnNum];
            // An absent cell and an absent existing value count as unchanged.
            if (metadata == null && parentValue == null)
                return null;

            if ((parentValue instanceof TypedDataValue)) {
                // test, if value at row `rowNum` and `parentValue` are the same. If yes - just return null
                Object raw = ((TypedDataValue)parentValue).getData();
                if (metadata == null && raw == null)
                    return null;

                if (metadata != null && raw != null) {
                    // Values of the same class are compared directly. Otherwise temporal columns
                    // are parsed on both sides with the column format first, and other types are
                    // compared by their text.
                    if (raw.getClass().equals(metadata.getClass())) {
                        if (StringUtils.areEqual(raw, metadata)) {
                            // values are equal -> return null
                            return null;
                        }
                    } else {
                        // classes are not equal -> compare string representation of the values
                        DataType type = batch.columns[columnNum].getDataType();
                        if (type == DataType.Date || type == DataType.Time
                                || type == DataType.Timestamp || type == DataType.TimeWithTimeZone
                                || type == DataType.TimestampWithTimeZone)
                        {
                            raw = convertValue(batch.columns[columnNum], raw);
                            metadata = convertValue(batch.columns[columnNum], metadata);
                            if (StringUtils.areEqual(raw, metadata))
                                return null;
                        } else {
                            // compare string representation of the values
                            if (StringUtils.textEquals(raw.toString(), metadata.toString())) {
                                // values are equal -> return null
                                return null;
                            }
                        }
                    }
                }
            }

            // create appropriate node corresponding to the leaf value in the row
            currentValue = createField(metadata, batch.columns[columnNum]);
        }

        return currentValue;
    }

    /**
     * Only String input is parsed, and col.getColumn() must then be a NativeMetaField. A
     * non-temporal type or a parse failure returns the input unchanged, so the comparison falls
     * back to the original objects.
     */
    private Object convertValue(ColumnMetadata2 col, Object orig) {
        if (orig instanceof String) {
            NativeMetaField bdCol = (NativeMetaField) col.getColumn();
            String format = bdCol.getFormatting();
            Value temporal = null;
            try {
                switch (col.getDataType()) {
                    case Date:
                        temporal = ValueFactory.INSTANCE.forceValue(null, DataType.Date,
                                TimestampType.parseTimestamp(orig.toString(), Types.DATE, format, false));
                        break;
                    case Time:
                    // The with-time-zone variants go through the same parsers as their plain
                    // types.
                    case TimeWithTimeZone:
                        temporal = ValueFactory.INSTANCE.forceValue(null, DataType.Time,
                                TimeConverter.parseTime(orig.toString(), format, false));
                        break;
                    case Timestamp:
                    case TimestampWithTimeZone:
                        temporal = ValueFactory.INSTANCE.forceValue(null, DataType.Timestamp,
                                TimestampType.parseTimestamp(orig.toString(), Types.TIMESTAMP, format, false));
                        break;
                }
            } catch (Exception e) {
                // ignore errors
            }

            if (temporal != null) {
                orig = ((TypedDataValue)temporal).getData();
            }
        }

        return orig;
    }

    /**
     * Name comes from the underlying column unless that name is artificial. Raw-data columns need
     * a BinaryValue cell and jsonified columns a String cell; all others are coerced to the column
     * type.
     */
    private Value createField(Object metaValue, ColumnMetadata2 column) {
        Value value;

        String columnName = column.getColumn().getName();
        if (AbstractColumn.isArtificialName(columnName)) {
            columnName = column.getName();
        }

        if (column.isRawData()) {
            value = ValueFactory.INSTANCE.ofBinary(columnName, (BinaryValue) metaValue);
        } else if (column.isJsonified()) {
            value = ValueFactory.INSTANCE.ofJson(columnName, (String) metaValue);
        } else {
            value = ValueFactory.INSTANCE.forceValue(columnName, column.getDataType(), metaValue);
        }

        return value;
    }

    /**
     * Returns the child of metaValue for path[pathIdx], or null when there is no such child or
     * metaValue is not a UDT, map or list.
     */
    private Value findChild(Value metaValue, MetaPath.MetaEntry[] path, RowBatch batch, int rowNum,
                                   int pathIdx) {
        Value result;

        switch (metaValue.getType()) {
            case UDT:
                result = ((UdtValue)metaValue).getField(path[pathIdx].name);
                break;

            case Map:
                result = ((MapNode)metaValue).get(path[pathIdx].name);
                break;

            case List:
                ListValue list = (ListValue)metaValue;
                Integer idx = (Integer) batch.rows[rowNum][batch.keyColumns.length - 1];
                if (null == idx) {
                    idx = list.items.size();
                }

                // An index equal to the list size means no element exists there yet, so the caller
                // creates one.
                if (list.size() == idx) {
                    // hmm, haven't found - let's create new one
                    result = null;
                } else {
                    result = list.getItem(idx);
                }

                break;

            default:
                result = null;
        }

        return result;
    }

    /**
     * Intermediate entries delegate and return false when the field is absent. At the leaf the
     * field must exist: a Map entry loses one key, and any other entry is dropped from the row by
     * name.
     */
    @Override
    public boolean removeValueAt(MetaPath.MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum) {
        boolean removed = false;

        MetaPath.MetaEntry entry = path[pathIdx];
        Value existingField = getField(entry.name);
        ++pathIdx;

        if (pathIdx != path.length) {
            if (existingField != null) {
                if (existingField.getType() == DataType.UDT && entry.type == DataType.Map) {
                    //convert from UDT to Map
                    Value udtValue = existingField;
                    Value map = ((UdtValue)udtValue).copyAsMap();
                    existingField = map;
                    putOrRemoveField(existingField);
                }

                removed = existingField.removeValueAt(path, pathIdx, batch, rowNum);
                if (existingField.getType() == DataType.List) {
                    ListValue list = (ListValue) existingField;
                    if (list.items.isEmpty()) {
                        //remove empty list
                        fields.remove(list._name);
                    }
                }
            }
        } else {
            if (entry.type == DataType.Map) {
                MapNode map = (MapNode) existingField;
                // The map key is read from the row column whose index equals the path length.
                Object key = batch.rows[rowNum][pathIdx];
                removed = map != null && map.remove(key);
            } else {
                removed = existingField != null && fields.remove(existingField._name) != null;
            }
        }

        return removed;
    }
}

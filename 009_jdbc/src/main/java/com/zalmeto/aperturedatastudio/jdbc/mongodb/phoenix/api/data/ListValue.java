package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath.MetaEntry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * List whose element positions come from key columns of a RowBatch. Unfilled positions hold null
 * entries.
 */
public class ListValue extends ArrayValue {

    public ListValue(String name) {
        super(name);
    }

    @Override
    public DataType getType() {
        return DataType.List;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(_name).append(":List:[");
        boolean first = true;
        for (Value child : getItems()) {
            if (first) {
                first = false;
            } else {
                b.append(',');
            }

            if (child == null) {
                b.append("Null");
            } else {
                b.append(child.toString());
            }
        }
        b.append(']');

        return b.toString();
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        // Tag 'L', the element count, then every element. Null slots are written as null nodes so
        // later positions do not shift on reading.
        buf.writeByte((byte) 'L');
        buf.writeInt(this.size());
        for (Value child : getItems()) {
            if (child == null) {
                NullValue.writeNull(buf);
            } else {
                child.writeTo(buf);
            }
        }
    }

    /**
     * An idx equal to size appends; any smaller idx shifts later elements right by one.
     */
    public void insert(Value value, int idx) {
        if (idx == items.size()) {
            items.add(value);
        } else {
            items.add(idx, value);
        }
    }

    /**
     * With an idx, the slot is overwritten, not shifted: adding v at 3 to [a] gives [a, null,
     * null, v]. The return value is the index actually used.
     */
    public int add(Value value, Integer idx) {
        if (idx == null) {
            //the default is to add a value at the end if the key is not defined
            items.add(value);
            return items.size() - 1;
        } else {
            while (items.size() <= idx) { //fill with nulls or else we get indexoutofbounds
                items.add(null);
            }
            items.set(idx, value);
            return idx;
        }
    }

    public void removeAt(int idx) {
        items.remove(idx);
    }

    /**
     * The segment at idx itself is included in the check.
     */
    private boolean allScalarsFrom(MetaEntry[] path, int idx) {
        boolean ret = true;
        for (int i = idx, l = path.length; i < l; ++i) {
            DataType type = path[i].type;
            if (type == DataType.List || type == DataType.Map) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Accepts 0 to size inclusive, since size means append. Code 9979 is raised for a negative
     * index and 9980 for one past the end.
     */
    void checkIndex(ListValue list, Integer idx) throws PhoenixException {
        if (idx < 0) {
            throw ExceptionFactory.newException(9979);
        } else if (idx > list.items.size()) {
            throw ExceptionFactory.newException(9980);
        }
    }

    @Override
    public boolean setValueAt(MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum, int colNum) {
        boolean ret = true;
        ListValue parent = this;
        Object value = batch.rows[rowNum][colNum];
        MetaEntry entry = path[pathIdx];
        ColumnMetadata2 column = batch.columns[colNum];
        final int currPath = pathIdx + 1;

        if (entry.type == DataType.Position) {
            checkIndex(parent, (Integer) value);
        }

        if (currPath != path.length) {
            // we're not at the last path segment, so go inside to the object
            // and get it there
            Value child = null;
            //if there are keys, then we have to use the key as the position
            Integer childIdx = null;

            // The nearest earlier nullable column holds this level's position, so such a column
            // must exist before currPath.
            final int keyPos = findPrecedingKey(currPath, batch.columns);
            childIdx = (Integer) batch.rows[rowNum][keyPos];
            if (childIdx != null) {
                //protect against out of bounds
                checkIndex(parent, childIdx);
            }

            if (childIdx != null && parent.items.size() > childIdx) {
                child = parent.getItem(childIdx);
                //only scalars follow in the path: insert a null placeholder at this position
                if (allScalarsFrom(path, pathIdx)) {
                    // This shifts the existing element right, so the child created below takes
                    // childIdx itself.
                    parent.items.add(childIdx, null);
                    child = null;
                }

            }

            // A child is created only for a non-null cell. A null cell with no existing child
            // leaves the list unchanged.
            if (child == null && value != null) {
                child = ValueFactory.INSTANCE.forMetadata(entry); //create a new instance of the right type
                int actualIdx = parent.addItem(child, true);//we have to create all children in the hierarchy
                if (childIdx == null) { //if idx was not null, we don't have to re-assign the value.
                    // Recording the assigned position lets the other columns of this row descend
                    // into this same child instead of creating another.
                    batch.rows[rowNum][keyPos] = actualIdx;
                }
            }

            if (child != null) {
                ret = child.setValueAt(path, currPath, batch, rowNum, colNum);
            }
        } else {
            //what we do depends on the metadata, not the path
            if (!column.isNullable()) {
                final Object cellValue = batch.rows[rowNum][colNum];
                Integer idx;
                //the position is taken from the last key column
                idx = (Integer) batch.rows[rowNum][batch.keyColumns.length - 1];
                if (idx == null) {
                    //it's null, so we trigger the default behaviour which is to append
                    idx = parent.items.size();
                }

                //protect against out of bounds
                checkIndex(parent, idx);

                if (cellValue != null) {
                    Value value2;
                    // Raw and JSON columns bypass the declared type. All others go through
                    // forceValue and must hold the Java class it expects for getDataType().
                    if (column.isRawData()) {
                        value2 = ValueFactory.INSTANCE.ofBinary("",(BinaryValue)cellValue);
                    } else if (column.isJsonified()) {
                        value2 = ValueFactory.INSTANCE.ofJson("", (String) cellValue);
                    } else {
                        value2 = ValueFactory.INSTANCE.forceValue("", column.getDataType(), cellValue);
                    }
                    int actual = parent.add(value2, idx);
                    batch.rows[rowNum][batch.keyColumns.length - 1] = actual;
                }
            }
        }
        return ret;
    }

    /**
     * Returns -1 when no earlier column is nullable.
     */
    int findPrecedingKey(int pathIdx, ColumnMetadata2[] columns) {
        for (int i = pathIdx - 1; i >= 0; --i) {
            if (columns[i].isNullable()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean updateValueAt(MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum, int colNum) {
        boolean ret = true;
        ListValue parent = this;
        final int currPath = pathIdx + 1;

        if (currPath != path.length) {
            // we're not at the last path segment, so go inside to the object
            // and get it there
            Value child = null;
            //if there are keys, then we have to use the key as the position
            Integer idx = null;
            final int keyPos = findPrecedingKey(currPath, batch.columns);
            idx = (Integer) batch.rows[rowNum][keyPos];

            if (idx != null && parent.items.size() > idx) {
                child = parent.getItem(idx);
            }

            if (child != null) {
                ret = child.updateValueAt(path, currPath, batch, rowNum, colNum);
            }
        } else {
            final Object cellValue = batch.rows[rowNum][colNum];
            final ColumnMetadata2 column = batch.columns[colNum];
            Integer idx;
            //use the idx contained in the last column of the key columns
            //note that the position may be null, which means "append to the end of the list"

            idx = (Integer) batch.rows[rowNum][batch.keyColumns.length - 1];
            if (idx == null) {
                //it's null, so we trigger the default behaviour which is to append
                idx = parent.items.size();
            }

            //protect against out of bounds
            checkIndex(parent, idx);

            if (cellValue != null) {
                Value value2;
                if (column.isRawData()) {
                    value2 = ValueFactory.INSTANCE.ofBinary("",(BinaryValue)cellValue);
                } else if (column.isJsonified()) {
                    value2 = ValueFactory.INSTANCE.ofJson("", (String) cellValue);
                } else {
                    value2 = ValueFactory.INSTANCE.forceValue("", column.getDataType(), cellValue);
                }
                int actual = parent.add(value2, idx);
                batch.rows[rowNum][batch.keyColumns.length - 1] = actual;
            }
        }
        return ret;
    }

    @Override
    public boolean removeValueAt(MetaEntry[] path, int pathIdx, RowBatch batch, int rowNum) {
        boolean ret = false;
        ListValue parent = this;
        final int currPath = pathIdx + 1;
        //if there are keys, then we have to use the key as the position
        Integer idx = (Integer) batch.rows[rowNum][pathIdx];
        if (currPath != path.length) {
            // we're not at the last path segment, so go inside to the object
            // and get it there
            Value child = null;

            child = parent.getItem(idx);

            ret = child.removeValueAt(path, currPath, batch, rowNum);
            //we then cleanup the existing objects if it was empty
            if (child.getType() == DataType.List) {
                ListValue myChild = (ListValue) child;
                if (myChild.items.isEmpty()) {
                    // remove(Object) is used here, dropping the first element equal to the emptied
                    // child.
                    parent.items.remove(myChild); //remove the empty child list
                }
            }
        } else {
            //remove the element at this position
            parent.items.remove(idx.intValue());
            ret = true;
        }

        return ret;
    }

}

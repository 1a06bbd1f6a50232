/*
 * Holds an ordered list of DataValue items, which may contain null gaps, and rebuilds nested list
 * structure from flattened result rows. setPath and setPathCreate handle one MetaPath entry per
 * call. While entries remain, they read an index from the nearest earlier key column of the row
 * and recurse into the child at that index. At the last entry, they convert the cell into a value
 * and place it at the index held in the row's last result column. Indexes chosen along the way are
 * written back into the row, so the row carries state between calls. writeTo serializes the list
 * recursively.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

public class ListData extends ListValue {
    public ListData(String _name) {
        super(_name);
    }

    @Override
    public ColumnType getValueType() {
        return ColumnType.List;
    }

    /**
     * Renders as name:List:[a,b], writing Null for each gap and recursing into each item's
     * toString.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(_name).append(":List:[");
        boolean first = true;
        for (DataValue i : getItems()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            if (i == null) {
                sb.append("Null");
            } else {
                sb.append(i.toString());
            }
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Writes the count before the items and writes each null gap as a null record, so every index
     * keeps its slot in the stream.
     */
    @Override
    public void writeTo(final ByteBuilder _buffer) {
        // type tag for a list, followed by its size and items
        _buffer.appendByte((byte) 76);
        _buffer.appendInt(size());
        for (DataValue i : getItems()) {
            if (i == null) {
                NullData.writeNull(_buffer);
            } else {
                i.writeTo(_buffer);
            }
        }
    }


    /**
     * Inserts at the position and shifts later items right; a position equal to the size appends.
     * Under the List contract, a position past the size throws IndexOutOfBoundsException.
     */
    public void insertAt(DataValue _value, int _pos) {
        if (_pos == items.size()) {
            items.add(_value);
        } else {
            items.add(_pos, _value);
        }
    }

    /**
     * Places a value at an absolute index and returns the index used; a null position appends at
     * the end. With 2 items and _pos 4, nulls are added at slots 2, 3 and 4, then slot 4 is
     * replaced and 4 is returned. Any item already at _pos is overwritten.
     */
    public int setAt(DataValue _value, Integer _pos) {
        if (_pos == null) {
            items.add(_value);
            return items.size() - 1;
        }
        //have to pad the list
        while (items.size() <= _pos) {
            items.add(null);
        }
        items.set(_pos, _value);
        return _pos;
    }

    public void removeAt(int _pos) {
        items.remove(_pos);
    }

    /**
     * Returns true when no entry from pos to the end of the path is a List or Map, and also when
     * pos is at or past the end.
     */
    private boolean hasNoContainersFrom(MetaPath.MetaEntry[] _path, int pos) {
        boolean retval = true;
        int len = _path.length;
        for (int i = pos; i < len; i++) {
            final ColumnType type= _path[i].type;
            if (type == ColumnType.List || type == ColumnType.Map) {
                retval = false;
                break;
            }
        }
        return retval;
    }

    /**
     * Accepts indexes from 0 up to and including the parent's size. With 3 items, index 3 passes
     * and index 4 raises the second error. A null index throws NullPointerException when it is
     * unboxed.
     */
    void checkIndex(ListData _parent, Integer _ix) throws PhoenixException {
        if (_ix < 0) {
            throw PhoenixErrorFactory.createErrorForCode(9979);
        }
        if (_ix > _parent.items.size()) {
            throw PhoenixErrorFactory.createErrorForCode(9980);
        }
    }

    /**
     * Starts at entry _xpents and returns false only when a recursive call does. For a Position
     * entry, the cell value itself is first checked as an index.
     */
    @Override
    public boolean setPath(MetaPath.MetaEntry[] _path, int _xpents, ResultBatch _batch, int _currentRow, int _currentCol) {
        DataValue ii;
        boolean _valid = true;
        ListData _parent = this;
        Object _value = _batch.rows[_currentRow][_currentCol];
        int i = _xpents;
        int lenpath = _path.length;
        final MetaPath.MetaEntry eval = _path[_xpents];
        final Column metaCol = _batch.columns[_currentCol];
        if (eval.type == ColumnType.Position) {
            //check the position
            checkIndex(_parent, (Integer) _value);
        }
        if (++i != lenpath) {
            // The nearest earlier column marked isNullable2 holds this level's index;
            // findPreviousKey returns -1 when there is none.
            int ixold = findPreviousKey(i, _batch.columns);
            Integer ix = (Integer) _batch.rows[_currentRow][ixold];
            if (ix != null) {
                checkIndex(_parent, ix);
            }
            DataValue child = null;
            // Only an index inside the current items selects an existing child; an index equal to
            // the size leaves child null.
            if (ix != null && _parent.items.size() > ix) {
                child = _parent.getItem(ix);
                //we may have a missing non-terminal array element
                if (hasNoContainersFrom(_path, _xpents)) {
                    _parent.items.add(ix, null);
                    child = null;
                }
            }
            // A container is created only when the cell holds a value, so a null cell adds no
            // structure.
            if (child == null && _value != null) {
                child = ValueFactory.INSTANCE.createContainer(eval);
                int newix = _parent.insert(child, true);
                // Storing the new index in the key column lets later calls for this row that read
                // that column reach the same child.
                if (ix == null) {
                    _batch.rows[_currentRow][ixold] = newix;
                }
            }

            if (child != null) {
                _valid = child.setPath(_path, i, _batch, _currentRow, _currentCol);
            }
        } else {
            // At the leaf, columns marked isNullable2 are key columns and are not stored as
            // values.
            if (!metaCol.isNullable2()) {
                _value = _batch.rows[_currentRow][_currentCol];
                // The row's last result column holds the leaf position; null means append at the
                // end.
                Integer ix = (Integer) _batch.rows[_currentRow][_batch.resultColumns.length - 1];
                if (ix == null) {
                    ix = _parent.items.size();
                }
                checkIndex(_parent, ix);
                if (_value != null) {
                    // UDT cells become binary values, VarChar cells become raw text, and all other
                    // cells become a typed value of the column's data type; every one is unnamed.
                    if (metaCol.isUdt()) {
                        ii = ValueFactory.INSTANCE.createBinary("", (BinaryValue) _value);
                    } else if (metaCol.isVarChar()) {
                        ii = ValueFactory.INSTANCE.createRaw("", (String) _value);
                    } else {
                        ii = ValueFactory.INSTANCE.createTyped("", metaCol.getDataType(), _value);
                    }
                    int newpos = _parent.setAt(ii, ix);
                    // Writes the position actually used back into the row, which covers padding
                    // and appending.
                    _batch.rows[_currentRow][_batch.resultColumns.length - 1] = newpos;
                }
            }
        }
        return _valid;
    }

    /**
     * Scans leftward starting from the column before _startCol. With key flags on columns 0 and 2
     * and a _startCol of 4, it returns 2.
     */
    int findPreviousKey(int _startCol, Column[] _cols) {
        for (int i = _startCol - 1; i >= 0; i--) {
            if (_cols[i].isNullable2()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Walks the path like setPath, but it never creates containers and skips the Position check. A
     * missing child at an intermediate level ends the walk with true.
     */
    @Override
    public boolean setPathCreate(MetaPath.MetaEntry[] _path, int _xpents, ResultBatch _batch, int _currentRow, int _currentCol) {
        DataValue ii;
        boolean _valid = true;
        ListData _parent = this;
        int i = _xpents;
        int lenpath = _path.length;
        if (++i != lenpath) {
            int ixold = findPreviousKey(i, _batch.columns);
            Integer ix = (Integer) _batch.rows[_currentRow][ixold];
            DataValue child = null;
            if (ix != null && _parent.items.size() > ix) {
                child = _parent.getItem(ix);
            }
            if (child != null) {
                _valid = child.setPathCreate(_path, i, _batch, _currentRow, _currentCol);
            }
        } else {
            Object _value = _batch.rows[_currentRow][_currentCol];
            final Column metaCol = _batch.columns[_currentCol];
            Integer ix = (Integer) _batch.rows[_currentRow][_batch.resultColumns.length - 1];
            if (ix == null) {
                ix = _parent.items.size();
            }
            checkIndex(_parent, ix);
            if (_value != null) {
                if (metaCol.isUdt()) {
                    ii = ValueFactory.INSTANCE.createBinary("", (BinaryValue) _value);
                } else if (metaCol.isVarChar()) {
                    ii = ValueFactory.INSTANCE.createRaw("", (String) _value);
                } else {
                    ii = ValueFactory.INSTANCE.createTyped("", metaCol.getDataType(), _value);
                }
                int newpos = _parent.setAt(ii, ix);
                _batch.rows[_currentRow][_batch.resultColumns.length - 1] = newpos;
            }

        }
        return _valid;
    }

    /**
     * Uses the index stored in the row at column _xpents, recursing through intermediate entries
     * before removing at the leaf. A child List left empty afterwards is removed from this list as
     * well.
     */
    @Override
    public boolean removePath(MetaPath.MetaEntry[] _path, int _xpents, ResultBatch _batch, int _currentRow) {
        ListData _parent = this;
        int i = _xpents;
        int lenpath = _path.length;
        Integer ix = (Integer) _batch.rows[_currentRow][_xpents];
        boolean result = false;
        if (++i != lenpath) {
            DataValue child = _parent.getItem(ix);
            result = child.removePath(_path, i, _batch, _currentRow);
            if (child.getValueType() == ColumnType.List) {
                ListData lv = (ListData) child;
                if (lv.items.isEmpty()) {
                    _parent.items.remove(lv);
                }
            }
        } else {
            _parent.items.remove(ix.intValue());
            result = true;
        }
        return result;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a statement (numbered from 1) with what the data source tells of them.
 */
public class ParameterBinding {
    public BaseConnection connection;
    private final BaseExceptions exceptions;
    private final List<ColumnValue> values = new ArrayList<>();
    private final List<ColumnInfo> infos = new ArrayList<>();

    public ParameterBinding(Integer count, BaseExceptions exceptions, BaseConnection connection) {
        this.exceptions = exceptions;
        this.connection = connection;
        for (int i = 0; i < (count == null ? 0 : count); i++) values.add(null);
    }

    /** A copy of the values (for a batch row); the cells are shared until set again. */
    public ParameterBinding copy() {
        ParameterBinding copy = new ParameterBinding(0, exceptions, connection);
        // the cells are copied: the setters change a cell in place, and a batch entry keeps its values
        for (ColumnValue v : values) {
            ColumnValue c = null;
            if (v != null) {
                c = new ColumnValue();
                c.name = v.name;
                c.sqlType = v.sqlType;
                c.mode = v.mode;
                c.setDataValue(v.getDataValue());
            }
            copy.values.add(c);
        }
        copy.infos.addAll(infos);
        return copy;
    }

    public int getCount() {
        return Math.max(values.size(), infos.size());
    }

    /** The parameter, or null when it was never set. */
    public ColumnValue getColumn(int index) {
        return index >= 1 && index <= values.size() ? values.get(index - 1) : null;
    }

    public ColumnValue getOrCreateColumn(int index) {
        while (values.size() < index) values.add(null);
        ColumnValue cell = values.get(index - 1);
        if (cell == null) {
            cell = new ColumnValue();
            values.set(index - 1, cell);
        }
        return cell;
    }

    /** Sets a parameter with its mode (1 in, 2 in/out, 4 out). */
    public void setValue(int index, int mode, ColumnValue cell) {
        while (values.size() < index) values.add(null);
        if (cell != null) cell.mode = mode;
        values.set(index - 1, cell);
    }

    /** The parameter at index; an index outside the statement's parameters fails with 6012. */
    public ColumnValue getValue(int index, int mode) throws SQLException {
        if (index < 1 || index > getCount()) throw exceptions.createException(6012);
        return getColumn(index);
    }

    /** What the data source tells of parameter index (0-based). */
    public void setColumnInfo(int index, ColumnInfo info) {
        while (infos.size() <= index) infos.add(null);
        infos.set(index, info);
    }

    public ColumnInfo getColumnInfo(int index) throws SQLException {
        if (index < 1 || index > getCount()) throw exceptions.createException(6012);
        return index <= infos.size() ? infos.get(index - 1) : null;
    }

    public void clear() {
        values.replaceAll(v -> null);
    }
}

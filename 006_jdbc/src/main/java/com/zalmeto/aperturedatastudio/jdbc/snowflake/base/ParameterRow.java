package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.util.Arrays;

/**
 * The parameter values of one execution of a prepared statement (1-based), and the descriptions
 * of its parameters.
 */
public class ParameterRow {

    private ParameterValue[] values = new ParameterValue[8];
    private ColumnInfo[] columnInfos = new ColumnInfo[0];

    /** The value set for the parameter, null when none is. */
    public ParameterValue getParameter(int index) {
        return index >= 1 && index <= values.length ? values[index - 1] : null;
    }

    /** As getParameter: the value of the parameter if one is set. */
    public ParameterValue findParameter(int index) {
        return getParameter(index);
    }

    /** The value of the parameter, made when none is set yet. */
    public ParameterValue parameter(int index) {
        if (index > values.length) {
            values = Arrays.copyOf(values, Math.max(index, values.length * 2));
        }
        if (values[index - 1] == null) {
            values[index - 1] = new ParameterValue();
        }
        return values[index - 1];
    }

    public void setColumnInfo(int index, ColumnInfo info) {
        if (index >= columnInfos.length) {
            columnInfos = Arrays.copyOf(columnInfos, index + 1);
        }
        columnInfos[index] = info;
    }

    /** The descriptions set with setColumnInfo (0-based). */
    public ColumnInfo[] getColumnInfos() {
        return columnInfos;
    }

    /** A row with the same values, for a batch; later changes to this row do not reach it. */
    public ParameterRow copy() {
        ParameterRow row = new ParameterRow();
        row.values = new ParameterValue[values.length];
        for (int i = 0; i < values.length; i++) {
            row.values[i] = values[i] == null ? null : values[i].copy();
        }
        row.columnInfos = columnInfos;
        return row;
    }

    public void clear() {
        Arrays.fill(values, null);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.sql.SQLException;

/**
 * The parameter values of one execution by 1-based index: part 1 the input values, part 2 the
 * output values.
 */
public class ParameterSetHolder {

    private final Object[] inputValues;
    private final Object[] outputValues;
    /** The connection the statement runs on. */
    public final BaseConnection connection;

    public ParameterSetHolder(int count, BaseExceptions exceptions, BaseConnection connection) {
        this.inputValues = new Object[count];
        this.outputValues = new Object[count];
        this.connection = connection;
    }

    private Object[] values(int index, int part) throws SQLException {
        if (index < 1 || index > inputValues.length) {
            throw new SQLException("Parameter index " + index + " is out of range 1 to " + inputValues.length, "07009");
        }
        return part == 1 ? inputValues : outputValues;
    }

    public Object getValue(int index, int part) throws SQLException {
        return values(index, part)[index - 1];
    }

    public void setValue(int index, int part, Object value) throws SQLException {
        values(index, part)[index - 1] = value;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * One row of values, numbered from 1.
 */
public class TupleRow
{
    private Object[] values;

    public TupleRow(Object... values)
    {
        this.values = values;
    }

    public Object getValue(int index)
    {
        return index <= values.length ? values[index - 1] : null;
    }

    public Object[] getValues()
    {
        return values;
    }

    /** Drops every value. */
    public void clear()
    {
        values = new Object[0];
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * The values one catalog row contributes to a metadata result.
 */
public class ResultSetColumn
{
    private final Object[] values;

    public ResultSetColumn(Object[] values)
    {
        this.values = values;
    }

    public Object[] getValues()
    {
        return values;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter rows of a batch, in the order they were added.
 */
public class RowBatch
{
    private final List<Object[]> rows = new ArrayList<>();

    public void add(Object[] row)
    {
        rows.add(row);
    }

    public Object[] get(int index)
    {
        return rows.get(index);
    }

    public int size()
    {
        return rows.size();
    }

    public void clear()
    {
        rows.clear();
    }
}

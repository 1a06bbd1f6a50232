package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.util.BitSet;

/** What a row set is read with: the field indexes left out of its keys. */
public class RowSetContext
{
    private final BitSet excludedFields = new BitSet();

    public RowSetContext(int... excludedFields)
    {
        for (int f : excludedFields)
            this.excludedFields.set(f);
    }

    public boolean isFieldExcluded(int fieldIndex)
    {
        return fieldIndex >= 0 && excludedFields.get(fieldIndex);
    }
}

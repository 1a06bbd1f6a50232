package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Types;
import java.util.BitSet;

/**
 * What a row set is read with: the field indexes left out of its keys, and the connection its
 * values are made for.
 */
public class RowSetContext
{
    private final BitSet excludedFields = new BitSet();
    /** The connection the values of the row set belong to. */
    public BaseConnection connection;

    public RowSetContext(int... excludedFields)
    {
        for (int f : excludedFields)
            this.excludedFields.set(f);
    }

    public boolean isFieldExcluded(int fieldIndex)
    {
        return fieldIndex >= 0 && excludedFields.get(fieldIndex);
    }

    /** A new character value of the row set. */
    public BaseData createStringData()
    {
        return new StringData(connection, Types.VARCHAR, 32);
    }

    /** A new integer value of the row set. */
    public BaseData createIntData()
    {
        return new IntegerData(connection);
    }
}

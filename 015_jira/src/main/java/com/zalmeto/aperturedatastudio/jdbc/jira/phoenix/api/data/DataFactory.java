package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.math.BigDecimal;

/** Makes the scalar elements a reader finds in a document. */
public class DataFactory
{
    public static final DataFactory factory = new DataFactory();
    public static final DataFactory DEFAULT = factory;

    /** An unnamed text value, as a service returns a generated key. */
    public DataElement create(String text)
    {
        return createString("", text);
    }

    public DataElement createString(String name, String value)
    {
        return new SimpleElement(name, DataType.VarChar, value);
    }

    public DataElement createTrue(String name)
    {
        return new SimpleElement(name, DataType.Boolean, Boolean.TRUE);
    }

    public DataElement createFalse(String name)
    {
        return new SimpleElement(name, DataType.Boolean, Boolean.FALSE);
    }

    public DataElement createInt(String name, int value)
    {
        return new SimpleElement(name, DataType.Integer, value);
    }

    public DataElement createLong(String name, long value)
    {
        return new SimpleElement(name, DataType.BigInt, value);
    }

    public DataElement createDouble(String name, double value)
    {
        return new SimpleElement(name, DataType.Double, value);
    }

    public DataElement createDecimal(String name, DataType type, BigDecimal value)
    {
        return new SimpleElement(name, type, value);
    }
}

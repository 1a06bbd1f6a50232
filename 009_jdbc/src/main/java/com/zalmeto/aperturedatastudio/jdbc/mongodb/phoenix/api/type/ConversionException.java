/*
 * Conversion failure raised as a PhoenixException with SQL state HY000. The constructors either
 * pass every field through, build a "No conversion from X to Y" message from two DataTypes, or
 * wrap a throwable and reuse its message, which needs a non-null throwable.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * DataType conversion error.
 */
public class ConversionException extends PhoenixException
{
    private static final long serialVersionUID = -1633169783269872957L;

    public ConversionException (final Throwable nestedException, final String message, final String sqlState, final int sqlCode)
    {
        super(nestedException, message, sqlState, sqlCode);
    }

    public ConversionException(DataType src, DataType trg)
    {
        super(null, "No conversion from " + src + " to " + trg, "HY000", (9925));
    }

    public ConversionException (Throwable t)
    {
        super(t, t.getMessage(), "HY000", (201));
    }
}

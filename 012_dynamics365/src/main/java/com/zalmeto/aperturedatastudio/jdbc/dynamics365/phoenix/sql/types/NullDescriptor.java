package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/** Storage of the NULL type, which holds no value; one instance serves all. */
public final class NullDescriptor extends DataDescriptor
{
    private static final NullDescriptor INSTANCE = new NullDescriptor();

    private NullDescriptor()
    {
        super(0, 0, 0, -1);
    }

    public static NullDescriptor getInstance()
    {
        return INSTANCE;
    }
}

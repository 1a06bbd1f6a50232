package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** The default string settings: case-sensitive comparison. */
public final class TypeDefaults
{
    private static final TypeConfig DEFAULTS = new TypeConfig("DEFAULT", false);

    private TypeDefaults()
    {
    }

    public static TypeConfig defaults()
    {
        return DEFAULTS;
    }
}

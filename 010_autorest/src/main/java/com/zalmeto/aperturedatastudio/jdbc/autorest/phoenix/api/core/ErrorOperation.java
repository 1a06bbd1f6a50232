package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * The kind of operation a REST request is made for.
 */
public enum ErrorOperation
{
    SELECT, INSERT, UPDATE, DELETE, LOGIN, UDF;

    /**
     * The constant of that name in any case; null for null or an unknown name.
     */
    public static ErrorOperation fromName(String name)
    {
        for (ErrorOperation v : values())
        {
            if (v.name().equalsIgnoreCase(name))
            {
                return v;
            }
        }
        return null;
    }
}

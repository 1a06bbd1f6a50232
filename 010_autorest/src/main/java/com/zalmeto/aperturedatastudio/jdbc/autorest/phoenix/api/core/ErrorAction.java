package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

/**
 * What the driver does with a response whose HTTP status a rule matches.
 */
public enum ErrorAction
{
    OK, ZERO_ROWS, REAUTHENTICATE, RETRY_GOOGLE, RETRY_AFTER;

    /**
     * The constant of that name in any case; null for null or an unknown name.
     */
    public static ErrorAction fromName(String name)
    {
        for (ErrorAction v : values())
        {
            if (v.name().equalsIgnoreCase(name))
            {
                return v;
            }
        }
        return null;
    }
}

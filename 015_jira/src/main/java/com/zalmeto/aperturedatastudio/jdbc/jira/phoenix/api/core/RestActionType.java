package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

/**
 * What a session does on an HTTP status: accept the response (OK), report no rows (ZERO_ROWS),
 * authenticate again and repeat (REAUTHENTICATE), repeat after the delay the service names
 * (RETRY_AFTER) or after the configured fixed delay (RETRY_FIXED).
 */
public enum RestActionType
{
    OK, ZERO_ROWS, REAUTHENTICATE, RETRY_AFTER, RETRY_FIXED;

    /** The action of that name in any case, or null. */
    public static RestActionType fromName(String name)
    {
        if (name != null)
            for (RestActionType t : values())
                if (t.name().equalsIgnoreCase(name))
                    return t;
        return null;
    }
}

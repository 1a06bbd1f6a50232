package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Checks of internal invariants.
 */
public final class Assert
{
    private Assert()
    {
    }

    /** Throws IllegalStateException with the message when the condition does not hold. */
    public static void check(boolean condition, String message)
    {
        if (!condition)
            throw new IllegalStateException(message);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Checked driver error of the cursor and factory interfaces.
 */
public class ApiException2 extends Exception
{
    public ApiException2(String message, Throwable cause)
    {
        super(message, cause);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

/**
 * Driver error of the cursor and factory interfaces; unchecked like ApiException, so code that
 * declares it need not be wrapped where the engine's contracts name SqlException.
 */
public class ApiException2 extends ApiException
{
    public ApiException2(String message, Throwable cause)
    {
        super(BaseErrorCodes.DEFAULT_ERROR, message, cause);
    }
}

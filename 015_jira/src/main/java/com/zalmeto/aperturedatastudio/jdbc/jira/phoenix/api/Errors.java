package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import java.io.IOException;

/** The driver's errors as the schema parsers raise them. */
public final class Errors
{
    private Errors()
    {
    }

    public static ApiException create(int code, Object[] args)
    {
        return ApiException.create(code, args);
    }

    /** An I/O failure as a driver error. */
    public static ApiException wrap(IOException e)
    {
        return ApiException.create(e, "I/O error");
    }
}

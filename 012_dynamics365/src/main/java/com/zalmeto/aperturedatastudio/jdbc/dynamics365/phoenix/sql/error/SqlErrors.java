package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.error;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;

/** Errors raised by the SQL layer, numbered like the driver's own. */
public final class SqlErrors
{
    private SqlErrors()
    {
    }

    public static RuntimeException newError(int code, String detail)
    {
        return ErrorFactory.create(null, null, code, detail);
    }
}

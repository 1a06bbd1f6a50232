package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.SQLWarning;

/**
 * The warnings gathered while replies are processed, chained in arrival order; their text is
 * the message of their number, as BaseExceptions words it.
 */
public class ReplyContext
{
    private final BaseExceptions exceptions;
    private SQLWarning warnings;

    public ReplyContext(BaseExceptions exceptions)
    {
        this.exceptions = exceptions;
    }

    public void add(int id)
    {
        addWarning(id, null);
    }

    public void addWarning(int id, String[] args)
    {
        addWarning(id, args, "01000", id);
    }

    /** A warning with the message of id, the server's SQLState and its vendor code (such as the SQLCODE). */
    public void addWarning(int id, String[] args, String sqlState, int vendorCode)
    {
        SQLWarning warning = new SQLWarning(exceptions.getMessage(id, args), sqlState == null ? "01000" : sqlState, vendorCode);
        if (warnings == null) warnings = warning;
        else warnings.setNextWarning(warning);
    }

    /** The first warning, the others chained to it; null when there is none. */
    public SQLWarning getWarnings()
    {
        return warnings;
    }

    public void clearWarnings()
    {
        warnings = null;
    }
}

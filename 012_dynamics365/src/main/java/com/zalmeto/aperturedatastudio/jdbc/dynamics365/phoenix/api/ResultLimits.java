package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

/** The row window of a query: at most limit rows after skipping offset rows. */
public class ResultLimits
{
    private final int limit;
    private final int offset;

    public ResultLimits(int limit, int offset)
    {
        this.limit = limit;
        this.offset = offset;
    }

    public int getLimit()
    {
        return limit;
    }

    public int getOffset()
    {
        return offset;
    }

    /** The rows to skip: the offset. */
    public int getSkip()
    {
        return offset;
    }
}

/*
 * Tracks the offset and the remaining row budget for a request read one page at a time, leaving
 * the URI and the fetch itself to subclasses.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.net.URI;

public abstract class PagedRequest
{
    protected final int pageSize;
    protected int remaining;
    protected int offset;

    protected PagedRequest(int pageSize)
    {
        // MAX_VALUE stands for no limit until setRemaining is called.
        this.remaining = Integer.MAX_VALUE;
        this.offset = 0;
        this.pageSize = pageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setRemaining(int value)
    {
        remaining = value;
    }

    public abstract URI getUri();

    /**
     * With pageSize 100 and remaining 250, calls give offsets 100, 200, 300 and remaining 150, 50,
     * then 0 after clamping.
     */
    public void advance()
    {
        offset += pageSize;
        remaining -= pageSize;
        remaining = Math.max(remaining, 0);
    }

    public abstract void fetchPage();

    public void setOffset(int offset)
    {
        this.offset = offset;
    }
}

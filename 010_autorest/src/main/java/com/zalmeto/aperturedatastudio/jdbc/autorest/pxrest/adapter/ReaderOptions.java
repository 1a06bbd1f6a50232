package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

/**
 * How a result reader fetches: rows per page, 0 for the service's default.
 */
public class ReaderOptions
{
    public final int pageSize;

    public ReaderOptions(int pageSize)
    {
        this.pageSize = pageSize;
    }
}

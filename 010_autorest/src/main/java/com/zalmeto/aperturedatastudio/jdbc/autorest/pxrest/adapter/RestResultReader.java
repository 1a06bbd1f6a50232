package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.ResultReader;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryContext;

/**
 * Reads the rows of a query on a REST table through its session.
 */
public class RestResultReader extends ResultReader
{
    protected final QueryContext query;
    protected final RestSession session;
    protected final ReaderOptions options;

    public RestResultReader(QueryContext query, RestSession session, ReaderOptions options)
    {
        this.query = query;
        this.session = session;
        this.options = options;
    }
}

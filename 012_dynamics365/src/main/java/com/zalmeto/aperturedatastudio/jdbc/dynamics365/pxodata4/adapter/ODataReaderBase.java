package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;

/** A reader of OData v4 results: it builds its requests with the pushdown and sends them through the session. */
public abstract class ODataReaderBase implements Cell
{
    protected final PxOData4Session context;
    protected final ODataSession metadata;
    protected final SelectQuery source;

    protected ODataReaderBase(PxOData4Session context, SelectQuery query)
    {
        this.context = context;
        this.metadata = context.getContext();
        this.source = query;
    }
}

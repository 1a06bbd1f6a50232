package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;

/** Opens the reader of a query's rows for the SQL layer. */
public interface RowSourceFactory
{
    Cell openRowSource(SelectQuery query);
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;

/** The columns a query (or a child of it) returns from its table, with its filter. */
public interface ResultSet
{
    int getColumnCount();

    Column getColumn(int index);

    Column getColumnAt(int index);

    QueryExpression getFilter();

    /** Navigation columns (OData v2 expanded entities). */
    int getNavigationCount();

    ResultColumn getNavigation(int index);

    /** Complex-value columns (OData v4). */
    int getResultColumnCount();

    ResultColumn getResultColumn(int index);

    /** The query the result set belongs to. */
    SelectQuery getQuery();

    /** The query whose table the rows come from. */
    SelectQuery getSource();

    TableMetadata getTableMetadata();
}

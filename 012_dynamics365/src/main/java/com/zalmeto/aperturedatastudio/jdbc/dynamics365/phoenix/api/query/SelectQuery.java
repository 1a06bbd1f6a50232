package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ResultLimits;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Field;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;

/**
 * A query of one table as the SQL layer hands it to the service: the columns, the filter, the
 * row window, the sort and the expanded child queries.
 */
public class SelectQuery implements ResultSet
{
    public boolean hasLimit;
    public boolean hasOffset;
    public boolean hasSkip;
    public boolean hasOrderBy;

    private final SqlTable table;
    private final List<Field> columns;
    private QueryExpression filter;
    private ResultLimits limits;
    private final List<OrderByItem> orderBy = new ArrayList<>();
    private final List<SelectQuery> childQueries = new ArrayList<>();
    private final List<ResultColumn> childColumns = new ArrayList<>();
    private final List<ResultColumn> navigations = new ArrayList<>();
    private final List<SelectQuery> subQueries = new ArrayList<>();
    private QueryOptions queryOptions = new QueryOptions(true);
    protected Join join;

    public SelectQuery(SqlTable table, List<Field> columns)
    {
        this.table = table;
        this.columns = new ArrayList<>(columns);
    }

    /** A copy with its own filter and sort, sharing the table, columns and children. */
    public SelectQuery copy()
    {
        SelectQuery copy = new SelectQuery(table, columns);
        copy.hasLimit = hasLimit;
        copy.hasOffset = hasOffset;
        copy.hasSkip = hasSkip;
        copy.hasOrderBy = hasOrderBy;
        copy.filter = filter;
        copy.limits = limits;
        copy.orderBy.addAll(orderBy);
        copy.childQueries.addAll(childQueries);
        copy.childColumns.addAll(childColumns);
        copy.navigations.addAll(navigations);
        copy.subQueries.addAll(subQueries);
        copy.queryOptions = queryOptions;
        copy.join = join;
        return copy;
    }

    public SqlTable getTable()
    {
        return table;
    }

    public String getName()
    {
        return table.getName();
    }

    @Override
    public TableMetadata getTableMetadata()
    {
        return table.getTableMetadata();
    }

    public Metadata getMetadata()
    {
        return table.getMetadata();
    }

    @Override
    public int getColumnCount()
    {
        return columns.size();
    }

    @Override
    public Field getColumn(int index)
    {
        return columns.get(index);
    }

    @Override
    public Field getColumnAt(int index)
    {
        return columns.get(index);
    }

    public ColumnReference getColumnRef(int index)
    {
        return new ColumnReference(columns.get(index).getProperty());
    }

    public SelectQuery getColumnList()
    {
        return this;
    }

    @Override
    public QueryExpression getFilter()
    {
        return filter;
    }

    public QueryExpression getWhere()
    {
        return filter;
    }

    public void setFilter(QueryExpression filter)
    {
        this.filter = filter;
    }

    public ResultLimits getLimits()
    {
        return limits;
    }

    public void addOrderBy(OrderByItem item)
    {
        orderBy.add(item);
        hasOrderBy = true;
    }

    public void clearOrderBy()
    {
        orderBy.clear();
        hasOrderBy = false;
    }

    public Iterable<OrderByTerm> getOrderBy()
    {
        return Collections.unmodifiableList(orderBy);
    }

    public Iterable<OrderItem> getOrderItems()
    {
        return Collections.unmodifiableList(orderBy);
    }

    public QueryOptions getQueryOptions()
    {
        return queryOptions;
    }

    public Join getJoin()
    {
        return join;
    }

    public int getChildQueryCount()
    {
        return childQueries.size();
    }

    public SelectQuery getChildQuery(int index)
    {
        return childQueries.get(index);
    }

    public int getSubQueryCount()
    {
        return subQueries.size();
    }

    public SelectQuery getSubQuery(int index)
    {
        return subQueries.get(index);
    }

    public int getChildColumnCount()
    {
        return childColumns.size();
    }

    public ResultColumn getChildColumn(int index)
    {
        return childColumns.get(index);
    }

    @Override
    public int getResultColumnCount()
    {
        return childColumns.size();
    }

    @Override
    public ResultColumn getResultColumn(int index)
    {
        return childColumns.get(index);
    }

    @Override
    public int getNavigationCount()
    {
        return navigations.size();
    }

    @Override
    public ResultColumn getNavigation(int index)
    {
        return navigations.get(index);
    }

    @Override
    public SelectQuery getQuery()
    {
        return this;
    }

    @Override
    public SelectQuery getSource()
    {
        return this;
    }

    public SelectQuery getFromItem()
    {
        return this;
    }

    public SelectQuery getRowSource()
    {
        return this;
    }

    /** The table's metadata, as the v2 readers name it. */
    public Metadata getTableType()
    {
        return table.getMetadata();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ColumnFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.InFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IntentionallyEmptyFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IntersectPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.IsFilter;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ListQuery;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.MaxusPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.MinusPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.Precedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryStatement;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.SetPrecedence;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.zephyr.FilterChain;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the request paths of a result set from the query's conditions and columns. The
 * conditions a subclass maps to a request are visited by it; visiting records them as resolved,
 * so the rows the request returns need not be filtered by them again.
 */
public abstract class ParameterizedStatement extends QueryVisitor
{
    private final Set<Object> resolved = Collections.newSetFromMap(new IdentityHashMap<>());

    /** The value a column's parameter takes when the query gives none, or null. */
    protected abstract String defaultValueOf(ColumnMetadata column);

    /** The request paths of chains with the query's values filled in, or null when none can be filled. */
    protected abstract FilterChain[] applyFilterChain(Request request, QueryStatement statement, Map<ColumnMetadata, Object> values,
            FilterChain[] chains, Map<String, String> options);

    /**
     * Resolves chains for the statement; values receives the column values used. With useDefaults,
     * the query's columns that get no value take their default.
     */
    public FilterChain[] resolve(Request request, QueryStatement statement, Map<ColumnMetadata, Object> values, FilterChain[] chains,
            boolean useDefaults)
    {
        resolved.clear();
        Map<String, String> options = new HashMap<>();
        FilterChain[] result = applyFilterChain(request, statement, values, chains, options);
        if (useDefaults)
            for (int i = 0; i < statement.getColumnCount(); i++)
            {
                ColumnMetadata c = statement.getColumnMetadata(i);
                if (!values.containsKey(c))
                {
                    String d = defaultValueOf(c);
                    if (d != null)
                        values.put(c, d);
                }
            }
        return result;
    }

    /** True when the last resolve mapped the condition to the request. */
    public boolean isResolved(Object condition)
    {
        return resolved.contains(condition);
    }

    @Override
    public void visit(ListQuery list)
    {
        resolved.add(list);
    }

    @Override
    public void visit(Precedence precedence)
    {
        resolved.add(precedence);
    }

    @Override
    public void visit(ColumnFilter filter)
    {
        resolved.add(filter);
    }

    @Override
    public void visit(InFilter filter)
    {
        resolved.add(filter);
    }

    @Override
    public void visit(SetPrecedence precedence)
    {
        resolved.add(precedence);
    }

    @Override
    public void visit(IntersectPrecedence precedence)
    {
        resolved.add(precedence);
    }

    @Override
    public void visit(MinusPrecedence precedence)
    {
        resolved.add(precedence);
    }

    @Override
    public void visit(MaxusPrecedence precedence)
    {
        resolved.add(precedence);
    }

    @Override
    public void visit(IsFilter filter)
    {
        resolved.add(filter);
    }

    @Override
    public void visit(IntentionallyEmptyFilter filter)
    {
        resolved.add(filter);
    }
}

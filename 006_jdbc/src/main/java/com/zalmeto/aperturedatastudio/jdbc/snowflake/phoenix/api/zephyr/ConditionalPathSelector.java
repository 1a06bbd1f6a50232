package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.DefaultValueResolver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.CompositeNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.FilterQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Selects the table endpoint for a Zephyr table.
 * <p/>
 * Constant filter values found in the SQL criteria are matched against the route templates of the table, so that the request goes to the first
 * template that can be expanded with them.
 */
public class ConditionalPathSelector extends DefaultValueResolver
{
    /**
     * Maps the SQL filter to values for the route templates and returns the first template expansion that succeeds.
     *
     * @param context         the current conversion context
     * @param query           the original SQL query
     * @param initialValues   receives the filter values of parameter-mapped or unbounded columns
     * @param indexes         the set of route templates for the target table
     * @param queryParameters the current set of URL parameters
     *
     * @return the selected route templates, or null when the last template is incomplete
     *
     */
    @Override protected RouteTemplate[] lookupElements(AbstractPhoenixSession context, QueryBlock query, Map<Column, Object> initialValues, RouteTemplate[] indexes, Map<String, String> queryParameters)
    {
        // Holds one formatted value per filtered column. A later put for the same column replaces
        // the earlier one, so when a column repeats in the composite, the last usable constant is
        // the one kept.
        Map<Column, String[]> map = new HashMap<>();

        // step 1. find the range of columns and any relevant parameters that we can use to thin down the table endpoint
        QueryNode where = query.getPredicate();
        if (where != null)
        {
            // Only kinds 21, 27 and 28 are matched against the templates. Any other predicate
            // takes the last template without trying any expansion.
            switch (where.getKind())
            {
                // Kinds 21 and 27 are handled the same way, except that only kind 27 values are
                // checked for wildcards.
                case 21:
                case 27:
                {
                    // Single comparison node
                    FilterQuery filter = (FilterQuery) where;
                    // @formatter:off
                    if (filter.getInner().getKind() != 34)
                    {
                        // Not usable as a constant value: use the last template
                        return new RouteTemplate[]{indexes[indexes.length - 1]};
                    }
                    Column column = filter.getColumn();
                    // @formatter:on

                    ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) column.getDefinition();
                    // A null result means there is no usable constant. The break then leaves the
                    // map empty, so the templates below are tried with no filter values.
                    Object left = filter.evaluate(context, columnMeta.getSqlType());
                    if (left == null)
                    {
                        break;
                    }
                    String leftValue = columnMeta.formatValue(left, context);
                    // A kind 27 value with a wildcard is not an exact path value, so it is dropped
                    // and this node is not marked.
                    if (where.getKind() == 27 && containsWildcard(leftValue))
                    {
                        break;
                    }

                    // @formatter:off
                    map.put(column, new String[]{leftValue});
                    // Record the value for parameter-mapped or unbounded columns
                    if (columnMeta.getParameter() != null || columnMeta.isUnbounded())
                    {
                        // initialValues gets the typed object, while the map above gets the
                        // formatted string.
                        initialValues.put(filter.getColumn(), left);
                    }
                    where.accept(this); // Mark the node as processed
                    // @formatter:on
                    break;
                }

                case 28:
                {
                    // Composite node
                    List<Integer> redundantNodes = new LinkedList<>();
                    CompositeNode andNode = (CompositeNode) where;
                    for (int i = 0; i < andNode.getItemCount(); i++)
                    {
                        QueryNode item = andNode.getItem(i);
                        if (item.getKind() == 21 || item.getKind() == 27)
                        {
                            // @formatter:off

                            FilterQuery filter = (FilterQuery) item;
                            // Unlike the single node case, which returns the last template, an
                            // item whose inner node is not kind 34 is only skipped here.
                            if (filter.getInner().getKind() != 34)
                            {
                                continue;
                            }
                            Column column = filter.getColumn();
                            // @formatter:on

                            ZephyrColumnDefinition columnMeta = (ZephyrColumnDefinition) column.getDefinition();
                            Object left = filter.evaluate(context, columnMeta.getSqlType());
                            if (left == null)
                            {
                                continue;
                            }
                            String leftValue = columnMeta.formatValue(left, context);
                            if (item.getKind() == 27 && containsWildcard(leftValue))
                            {
                                continue;
                            }

                            map.put(column, new String[]{leftValue});
                            // Record the value for parameter-mapped or unbounded columns
                            if (columnMeta.getParameter() != null || columnMeta.isUnbounded())
                            {
                                initialValues.put(filter.getColumn(), left);
                            }
                            // Schedule these items to be marked as processed
                            redundantNodes.add(i);
                        }
                    }
                    // Only the items recorded in redundantNodes are visited after the composite.
                    // Skipped items are never visited here.
                    andNode.accept(this); // Mark the composite node as processed
                    for (Integer i : redundantNodes)
                    {
                        andNode.getItem(i).accept(this); // Mark the child node as processed
                    }
                    break;
                }
                default:
                    // Other predicates: use the last template
                    return new RouteTemplate[]{indexes[indexes.length - 1]};
            }
        }

        // Templates are tried in array order and the first non-null expansion wins, so the order
        // of indexes sets the priority.
        for (RouteTemplate index : indexes)
        {
            RouteTemplate[] result = index.expand(context, query.getTableMetadata(), map, queryParameters);
            if (result != null)
            {
                return result;
            }
        }
        // Fall back to the last template unless it still has unresolved placeholders
        if (indexes[indexes.length - 1].uri().indexOf('{') > -1)
        {
            // The URL is not complete. Bail.
            return null;
        }
        // Reached only when no template expanded and the last one has no '{'. For example "/items"
        // is returned as is, while "/items/{id}" gives null.
        return new RouteTemplate[]{indexes[indexes.length - 1]};

    }
}

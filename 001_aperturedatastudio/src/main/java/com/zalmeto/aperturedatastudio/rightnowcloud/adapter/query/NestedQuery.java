/*
 * Represents a joined child in a tree of query nodes, reached from its parent through an Adapter
 * relation. Once the tree is built, the parent calls bindChildren or buildFilter on each child.
 * Both record where the link column sits among the parent's columns, add the columns the scan
 * uses, then recurse into grandchildren. buildFilter also merges the scan's condition, a sort on
 * the link column and the children's filters into one expression. createAccessor maps a flat index
 * over this subtree's columns to a parameter expression, rewritten by a MetadataVisitor built from
 * the binding.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.BaseTableAccess;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudTableScan;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.MetadataContext;

public class NestedQuery extends QueryNode {

    static String revision = "$Revision$";

    private final Adapter binding;
    /**
     * Index of the link column among the parent's selected columns, or -1 when it is absent; set
     * by bindChildren or buildFilter and carried over by the copy constructor.
     */
    private int position;

    public NestedQuery(CloudTableScan context, Adapter binding) {
        super(context);
        this.binding = binding;
    }

    private NestedQuery(NestedQuery tmp) {
        super(tmp);
        this.binding = tmp.binding;
        this.position = tmp.position;
    }

    @Override
    protected NestedQuery clone() {
        return new NestedQuery(this);
    }

    public Adapter getBinding() {
        return binding;
    }

    public int getPosition() {
        return position;
    }

    final void bindChildren(QueryNode parent) throws SchemaException {
        // The parent's own columns must already be added, because the position lookup searches
        // them; the recursion below keeps that order by adding columns before visiting children.
        position = parent.indexOfColumn(binding.getColumn());
        int count = metadata.getColumnCount();
        filter = context.getQueryNode();
        for (int i = 0; i < count; i++) {
            Column column = metadata.getColumn(i);
            // Only non-virtual columns flagged by table index in the scan's columnsUsed array are
            // kept, so the selection follows metadata order.
            if (!column.isVirtual() && ((BaseTableAccess) context).columnsUsed[i])
                addColumn(column);
        }
        for (int i = 0; i < getChildCount(); i++) {
            NestedQuery child = getChild(i);
            child.bindChildren(this);
        }
    }

    /**
     * Returns false as soon as any child's subtree fails to match; a node with no children returns
     * true even when its own binding does not match.
     */
    final boolean matchesPath(String tableSchema, String tableName, String column) {
        CloudTableScan context = this.getContext().findContext(tableSchema, tableName);
        if (null != context) {
            Adapter binding = this.getBinding();
            if (column.equals(binding.getTargetColumn().getName()))
                return !binding.getColumn().isVirtual();
        }

        for (int i = 0, count = getChildCount(); i < count; i++) {
            NestedQuery child = getChild(i);
            boolean matched = child.matchesPath(tableSchema, tableName, column);
            if (! matched)
                return false;
        }

        return true;
    }

    final QueryExpr buildFilter(QueryNode parent) throws SchemaException {
        position = parent.indexOfColumn(binding.getColumn());
        if (-1 == position) {
            // Fall back to the parent's link position when it joins on the same column
            NestedQuery query = (NestedQuery) parent;
            if (null != query.getBinding()) {
                if (binding.getColumn() == query.getBinding().getTargetColumn())
                    position = query.getPosition();
            }
        }
        int count = metadata.getColumnCount();
        MetadataVisitor visitor = new MetadataVisitor(binding);

        QueryExpr expr = context.getQueryNode();
        // The visitor works on a clone rather than on the scan's own condition tree.
        if (expr != null)
            expr = visitor.visit(expr.clone());

        // In a non-shared context a sort on the link column is combined with the condition.
        if (!((MetadataContext)context).shared) {
            ColumnExpr column = new ColumnExpr(binding.getColumn());
            expr = QueryExpr.combineSum(expr, new SortExpr(column));
        }

        for (int i = 0; i < count; i++) {
            Column column = metadata.getColumn(i);
            if (!column.isVirtual() && ((BaseTableAccess) context).columnsUsed[i])
                addColumn(column);
        }

        // If no used column was added, the first non-virtual column is selected so the nested
        // query returns at least one column; with only virtual columns it stays empty.
        if (getColumnCount() == 0) {
            for (int i = 0; i < count; i++) {
                Column column = metadata.getColumn(i);
                if (!column.isVirtual()) {
                    addColumn(column);
                    break;
                }

            }
        }

        // Children run after this node's columns are added, since each child looks up its position
        // among them; each child filter is rewritten by this node's visitor before it is merged.
        for (int i = 0; i < getChildCount(); i++) {
            NestedQuery child = getChild(i);
            QueryExpr childFilter = child.buildFilter(this);
            if (null != childFilter) {
                childFilter = visitor.visit(childFilter.clone());
                expr = QueryExpr.combineSum(expr, childFilter);
            }
        }
        return expr;
    }

    /**
     * The index is flat over this subtree: own columns first, then each child's total width in
     * order. With 2 own columns and children of width 3 and 4, index 6 becomes 4, passes the first
     * child (4 is not below 3) to become 1, and goes to the second child as 1. An index past the
     * subtree returns null.
     */
    final ArrayParameterExpr createAccessor(ValueCollector collector, int index) throws SchemaException {
        ArrayParameterExpr expr = null;
        MetadataVisitor visitor = new MetadataVisitor(binding);
        if (index >= getColumnCount()) {
            index -= getColumnCount();
            for (int i = 0; i < getChildCount(); i++) {
                NestedQuery child = getChild(i);
                int count = child.getTotalColumnCount();
                if (index < count) {
                    expr = child.createAccessor(collector, index);
                    // Each level wraps the child's accessor with its own visitor, so the
                    // expression is rewritten once per ancestor on the way back up.
                    expr = (ArrayParameterExpr) visitor.visit(expr);
                    break;
                }
                index -= count;
            }

        }
        else {
            Column column = getColumn(index);
            expr = new ArrayParameterExpr(new ColumnExpr(column), collector);
            expr = (ArrayParameterExpr) visitor.visit(expr);
        }
        return expr;
    }


    /** The number of the nested query's own columns. */
    public int columnCount() {
        return getColumnCount();
    }
}

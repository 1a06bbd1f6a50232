/*
 * Forms the base of a tree of query nodes, one per table scan, each holding the columns it selects
 * and the nested queries joined beneath it. Many methods address a flattened row in which a node's
 * own columns come first, then each child's whole subtree in child order. getTotalColumnCount
 * gives that width, and isColumnHidden, getColumnInfo and findColumnIndex subtract child widths
 * while walking down. addChildrenFrom builds the tree from join edges; NestedQuery's binding
 * passes then fill the columns. Copies share metadata, context, row table and table column list
 * but get their own column list and cloned children.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudTableScan;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.ColumnDef;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.JoinEdge;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.MetadataContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.RowTable;

import java.util.ArrayList;

public abstract class QueryNode {

    static String revision = "$Revision$";

    final TableMetadata metadata;
    final CloudTableScan context;
    private final RowTable sqlDefinition;
    /**
     * Nested queries in join order; this order fixes the layout of the flattened row.
     */
    private final ArrayList<NestedQuery> children = new ArrayList<>();

    /**
     * Selected columns of this node only; positions here are the local indices used by
     * indexOfColumn and getColumn.
     */
    public ArrayList<Column> columns = new ArrayList<>();
    /** The columns of the node's table, in table order. */
    final TableColumns table;

    /**
     * Condition for this node; NestedQuery sets it to its scan's query node in bindChildren.
     */
    protected QueryExpr filter;

    protected QueryNode(CloudTableScan context) {
        // The row table comes from the scan and the metadata from the row table, so both describe
        // the same table.
        this.sqlDefinition = context.getRowTable();
        this.metadata = this.sqlDefinition.metadata;
        this.context = context;
        this.table = new TableColumns(this);
    }

    protected QueryNode(QueryNode tmp) {
        // A shallow list copy: Column objects are shared, but adding to the copy leaves the source
        // list unchanged.
        this.columns = (ArrayList<Column>) tmp.columns.clone();
        for (int i = 0; i < tmp.children.size(); i++) {
            NestedQuery query = tmp.children.get(i);
            // Children are cloned recursively so the copy owns its whole subtree.
            this.children.add(query.clone());
        }

        this.sqlDefinition = tmp.sqlDefinition;
        this.metadata = tmp.metadata;
        this.context = tmp.context;
        this.table = tmp.table;
    }

    public TableMetadata getMetadata() {
        return metadata;
    }

    public RowTable getSqlDefinition() {
        return sqlDefinition;
    }

    public CloudTableScan getContext() {
        return context;
    }

    public void addChildrenFrom(ArrayList<JoinEdge> links) {
        // Each found edge becomes a child built from the edge's scan and binding, and that child
        // then pulls its own edges from the same list; the loop ends when findEdge returns null
        // for this context.
        JoinEdge link = JoinEdge.findEdge(links, context, false);
        while (link != null) {
            NestedQuery query = new NestedQuery(link.scan, link.binding);
            children.add(query);
            link = JoinEdge.findEdge(links, context, false);
            query.addChildrenFrom(links);
        }
    }

    public void addChild(NestedQuery child) {
        children.add(child);
    }

    public NestedQuery getChild(int i) {
        return children.get(i);
    }

    public int getChildCount() {
        return children.size();
    }

    public void setFilter(QueryExpr condition) {
        this.filter = condition;
    }

    public QueryExpr getFilter() {
        return filter;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public Column getColumn(int i) {
        return columns.get(i);
    }

    public int indexOfColumn(Column column) {
        // Compares by identity, so an equal but distinct Column is not found; returns the first
        // match or -1.
        for (int j = 0, i = columns.size(); j < i; j++) {
            if (column == columns.get(j))
                return j;
        }
        return -1;
    }

    public int getTotalColumnCount() {
        // Width of the whole subtree: own columns plus every descendant's, summed recursively.
        int count = columns.size();
        for (int i = 0; i < children.size(); i++) {
            NestedQuery query = children.get(i);
            count += query.getTotalColumnCount();
        }
        return count;
    }

    /**
     * A match on this node returns a local index. A child match adds the offset of the child's
     * subtree, whether or not matchesPath holds. With 3 own columns and a first child totalling 4,
     * a match at 1 in the second child gives 8.
     */
    public int findColumnIndex(String tableSchema, String tableName, String columnName) {
        int count = columns.size();
        // Own columns are searched only when this node's scan resolves the schema and table name;
        // names must match exactly.
        CloudTableScan context = this.context.findContext(tableSchema, tableName);
        if (null != context) {
            for (int i = 0; i < count; i++) {
                if (columnName.equals(columns.get(i).getName()))
                    return i;
            }
        }

        int offset = count;
        for (int i = 0; i < children.size(); i++) {
            NestedQuery query = children.get(i);
            int index = query.findColumnIndex(tableSchema, tableName, columnName);
            if (-1 != index) {
                if (query.matchesPath(tableSchema, tableName, columnName))
                    return index + offset;
                return index + offset;
            }
            else {
                // When the child's subtree lacks the column but the child's scan matches and the
                // name is the child's link target column, the child's recorded position is
                // returned, which indexes this node's own columns.
                context = query.getContext().findContext(tableSchema, tableName);
                if (null != context) {
                    if (null != query.getBinding().getTargetColumn()
                            && columnName.equals(query.getBinding().getTargetColumn().getName())) {
                        return query.getPosition();
                    }
                }
            }
            // The offset advances by the child's full width only when that child gave no answer.
            offset += query.getTotalColumnCount();
        }
        return -1;
    }

    public CloudTableScan findContext(String tableSchema, String tableName) {
        // Returns this node's own scan rather than the one that findContext produced; otherwise
        // children are searched depth first and the first hit wins, or null.
        CloudTableScan context = this.context.findContext(tableSchema, tableName);
        if (null != context)
            return this.context;

        for (int i = 0; i < children.size(); i++) {
            NestedQuery query = children.get(i);
            context = query.findContext(tableSchema, tableName);
            if (null != context)
                return context;
        }

        return null;
    }

    public boolean isColumnHidden(int index) {
        if (index < columns.size()) {
            Column column = getColumn(index);

            // Own columns are hidden only in a non-shared context and when the column carries flag
            // 30.
            return !((MetadataContext)context).shared && column.hasFlag(30);
        }

        // Example: with 2 own columns and a first child of width 3, index 4 becomes 2 and is
        // passed to that child; an index past the subtree gives false.
        index -= columns.size();
        for (int i = 0; i < children.size(); i++) {
            NestedQuery query = children.get(i);
            int count = query.getTotalColumnCount();
            if (index < count)
                return query.isColumnHidden(index);
            index -= count;
        }
        return false;
    }

    public ColumnDef getColumnInfo(int index) {
        if (index < columns.size()) {
            // The definition is looked up by the column's table index, not by its position in this
            // node's list.
            int columnIndex = columns.get(index).getIndex();
            return sqlDefinition.getColumnDef(columnIndex);
        }

        index -= columns.size();
        for (int i = 0; i < children.size(); i++) {
            NestedQuery query = children.get(i);
            int count = query.getTotalColumnCount();
            if (index < count)
                return query.getColumnInfo(index);
            index -= count;
        }
        // Reached only when the index lies beyond the subtree's width.
        return null;
    }

    public void collectContexts(ArrayList<CloudTableScan> contexts) {
        // Pre-order: this node's scan comes before its children's, and children follow in order.
        contexts.add(context);
        for (int i = 0; i < children.size(); i++) {
            children.get(i).collectContexts(contexts);
        }
    }



    /** The columns of a node's table and how the node's joins are run. */
    public static final class TableColumns extends ArrayList<Column> {
        private final QueryNode node;

        TableColumns(QueryNode node) {
            this.node = node;
            // The list is filled once here from the metadata, in table order.
            for (int c = 0; c < node.metadata.getColumnCount(); c++)
                add(node.metadata.getColumn(c));
        }

        public JoinInfo getJoinInfo() {
            // Each call returns a new JoinInfo that reads the node's children at the time it is
            // asked.
            return new JoinInfo(node);
        }
    }

    /** Whether the nested queries can be folded into the node's own query. */
    public static final class JoinInfo {
        private final QueryNode node;

        JoinInfo(QueryNode node) {
            this.node = node;
        }

        /** True when every nested query is reached through a relation with a target column. */
        public boolean isCombined() {
            // A node with no children counts as combined.
            for (int i = 0; i < node.getChildCount(); i++) {
                Adapter binding = node.getChild(i).getBinding();
                if (binding == null || binding.getTargetColumn() == null)
                    return false;
            }
            return true;
        }
    }

    /**
     * getNestedCount, getNested and getScan are other names for getChildCount, getChild and the
     * context field.
     */
    public int getNestedCount() {
        return getChildCount();
    }

    public NestedQuery getNested(int i) {
        return getChild(i);
    }

    public CloudTableScan getScan() {
        return context;
    }

    /** The width of the node's part of a joined row. */
    public int getWidth() {
        return getTotalColumnCount();
    }
}

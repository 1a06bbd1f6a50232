/*
 * A node of a query tree over one CloudTableScan: it picks the columns the query needs, holds a
 * filter expression, and owns child QueryTable nodes for joined tables, each with its own metadata
 * Adapter. Column positions are laid out flat, with this node's columns first and then each
 * child's columns in child order, recursively; countColumns, findColumnIndex and getColumnInfo all
 * walk that layout. buildColumns reaches only the children added before it runs, and applyFilter
 * and addCondition grow the filter through QueryExpr.combineSum.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.BaseTableAccess;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.CloudTableScan;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.JoinEdge;

import java.util.ArrayList;

public class QueryTable extends QueryNode {
    static String revision = "$Revision$";
    /**
     * The join Adapter for this node, or null when it has none. buildColumns leaves out its join
     * column, and a parent's findColumnIndex matches a child's join column by its name.
     */
    private final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata;
    /**
     * Joined child nodes, separate from the NestedQuery children that getChild and getChildCount
     * return from the base class; their columns follow this node's columns in the flat layout.
     */
    private final ArrayList<QueryTable> children2 = new ArrayList<QueryTable>();
    /**
     * Set through setMapping or setBinding and cloned along with the node.
     */
    private ColumnBinding mapping;
    /**
     * outerJoin and nullable, like trackChanges and fullReload, are copied by the clone
     * constructor; nothing in this class reads them.
     */
    public boolean outerJoin;
    public boolean nullable;
    /** Set by a cache refresh: reload every row, and ask the service for changed rows only. */
    public boolean fullReload;
    public boolean trackChanges;

    public QueryTable(CloudTableScan sql, com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata) {
        super(sql);
        this.metadata = metadata;
    }

    /**
     * super(from) copies the base state. The children, filter and mapping are then cloned, so
     * editing them in the copy leaves the original's untouched; the metadata Adapter is shared.
     */
    private QueryTable(QueryTable from) {
        super(from);
        metadata = from.metadata;
        outerJoin = from.outerJoin;
        nullable = from.nullable;
        fullReload = from.fullReload;
        trackChanges = from.trackChanges;
        QueryTable child;
        for (int c = 0; c < from.children2.size(); c++) {
            child = from.children2.get(c);
            child = child.clone();
            children2.add(child);
        }
        if (from.filter != null) {
            filter = from.filter.clone();
        }
        if (from.mapping != null) {
            mapping = from.mapping.clone();
        }
    }

    @Override
    public QueryTable clone() {
        return new QueryTable(this);
    }

    /**
     * Each child is built from one edge's scan and adapter. The loop ends only when JoinEdge.find
     * returns null for this node's context, so each call must yield a different edge or null. New
     * children start with no children of their own.
     */
    public void addChildren(ArrayList<JoinEdge> relations) {
        JoinEdge relation = JoinEdge.find(relations, context, true);
        while (relation != null) {
            QueryTable child = new QueryTable(relation.scan, relation.adapter);
            children2.add(child);
            relation = JoinEdge.find(relations, context, true);
        }
    }

    public void addChild(QueryTable child) {
        children2.add(child);
    }

    public QueryTable getChild2(int index) {
        return children2.get(index);
    }

    public int childCount() {
        return children2.size();
    }

    /**
     * Three passes, in order: pick this node's columns, build its filter from the scan's
     * condition, then recurse into each child node so the whole tree is built.
     */
    public void buildColumns() throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        int count = super.table.size();
        com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column join = null;
        if (this.metadata != null)
            join = this.metadata.getColumn();
        for (int c = 0; c < count; c++) {
            com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column column = super.table.get(c);
            // Derived or already-positioned columns are kept. The join column of this node's
            // metadata, compared by identity, is left out. Any other column is kept only when the
            // scan's columnsUsed flag at the same index is set, and that cast needs the context to
            // be a BaseTableAccess.
            if (column.isDerived() || column.getPosition() != -1)
                addColumn(column);
            else if (join == column) {
                // the join column itself is left out here
            }
            else if (((BaseTableAccess) context).columnsUsed[c])
                addColumn(column);
        }
        // When the join info is combined, each nested query's filter is merged into the scan's
        // condition; otherwise the nested query binds to this node and the condition stays as it
        // was.
        boolean combined = super.table.getJoinInfo().isCombined();
        QueryExpr condition = context.getCondition();
        NestedQuery nested;
        for (int n = 0; n < getChildCount(); n++) {
            nested = getChild(n);
            if (combined)
                condition = QueryExpr.combineSum(condition, nested.buildFilter(this));
            else
                nested.bindChildren(this);
        }
        // combineSum with a null condition leaves the filter unchanged.
        addCondition(condition);
        for (int c = 0; c < children2.size(); c++) {
            QueryTable child = children2.get(c);
            child.buildColumns();
        }
    }

    public void setMapping(ColumnBinding binding) {
        mapping = binding;
    }

    public ColumnBinding getMapping() {
        return mapping;
    }

    public boolean hasMetadata() {
        return metadata != null;
    }

    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter getMetadata2() {
        return metadata;
    }

    /**
     * For example, 5 columns here and children holding 3 and 2 give 10.
     */
    public int countColumns() {
        int count = getTotalColumnCount();
        for (int t = 0; t < children2.size(); t++)
            count += children2.get(t).countColumns();
        return count;
    }

    /**
     * Searches this node's own columns first, then each child in order, adding the child's offset.
     * Example: 5 own columns, a first child of 4 with no match and a second child matching at 2
     * give 5 + 4 + 2 = 11. Returns -1 when nothing matches.
     */
    @Override
    public int findColumnIndex(String qualifier, String from, String column) {
        int location = super.findColumnIndex(qualifier, from, column);
        if (location != -1)
            return location;
        int start = this.getTotalColumnCount();
        for (int h = 0; h < children2.size(); h++) {
            QueryTable child = children2.get(h);
            location = child.findColumnIndex(qualifier, from, column);
            if (location != -1)
                return location + start;
            // When the child's scan matches the qualifier and table but the column is the child's
            // join column, the position of this node's own column named after the child's metadata
            // table is returned instead.
            CloudTableScan context = child.getContext().findContext(qualifier, from);
            if (context != null) {
                com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter metadata = child.getMetadata2();
                if (metadata != null && column.equals(metadata.getColumn().getName()))
                    return super.findColumnIndex(null, null, metadata.getTable().getName());
            }
            start += child.countColumns();
        }
        return -1;
    }

    @Override
    public CloudTableScan findContext(String qualifier, String from) {
        CloudTableScan context = super.findContext(qualifier, from);
        if (context != null)
            return context;
        for (int p = 0; p < children2.size(); p++) {
            QueryTable child = children2.get(p);
            context = child.findContext(qualifier, from);
            if (context != null)
                return context;
        }
        return null;
    }

    @Override
    public com.zalmeto.aperturedatastudio.rightnowcloud.sql.ColumnDef getColumnInfo(int index) {
        // Example: 5 own columns and children of 3 and 4; index 9 becomes 4, passes the first
        // child (4 - 3 = 1) and gives the second child's getColumnInfo(1). An index past the last
        // column gives null.
        int start = getTotalColumnCount();
        if (index < start)
            return super.getColumnInfo(index);
        else {
            index -= start;
            for (int t = 0; t < children2.size(); t++) {
                QueryTable child = children2.get(t);
                int count = child.countColumns();
                if (index < count)
                    return child.getColumnInfo(index);
                else
                    index -= count;
            }
        }
        return null;
    }

    @Override
    public void collectContexts(ArrayList<CloudTableScan> contexts) {
        super.collectContexts(contexts);
        for (int c = 0; c < children2.size(); c++)
            children2.get(c).collectContexts(contexts);
    }

    public int getFilterWidth() {
        // A node without a filter has width 0.
        if (filter == null)
            return 0;
        return filter.getWidth();
    }

    @Override
    public boolean isColumnHidden(int position) {
        // For this node's own columns the answer is whether flag 30 is set on the column; later
        // positions are left to the base class.
        if (position < getColumnCount()) {
            com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column column = getColumn(position);
            return column.hasFlag(30);
        }
        else
            return super.isColumnHidden(position);
    }

    /**
     * values.index is resolved against this node's own columns and then the NestedQuery children's
     * columns, not children2. Example: 4 own columns and nested queries of 2 and 3; index 7
     * becomes 3, passes the first (3 - 2 = 1) and gives the second createAccessor(values, 1). An
     * index past them all leaves args null, so the filter stays unchanged. Repeated calls keep
     * adding terms.
     */
    public void applyFilter(ValueCollector values) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
        int index = values.index;
        ArrayParameterExpr args = null;
        if (index >= getColumnCount()) {
            index -= getColumnCount();
            NestedQuery nested;
            for (int n = 0; n < getChildCount(); n++) {
                nested = getChild(n);
                int count = nested.columnCount();
                if (index < count) {
                    args = nested.createAccessor(values, index);
                    break;
                }
                else
                    index -= count;
            }
        }
        else {
            com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column column = getColumn(index);
            args = new ArrayParameterExpr(new ColumnExpr(column), values);
        }
        filter = QueryExpr.combineSum(filter, args);
    }

    /** ANDs the condition into the node's filter. */
    public void addCondition(QueryExpr condition) {
        filter = QueryExpr.combineSum(filter, condition);
    }

    /** Replaces the node's filter with one built from the scan's whole condition. */
    public void applyFilterExpr(QueryExpr condition) {
        filter = condition;
    }

    /**
     * Returns the live filter object, not a copy.
     */
    public QueryExpr getCondition() {
        return filter;
    }

    /**
     * The same walk as collectContexts.
     */
    public void collectScans(ArrayList<CloudTableScan> scans) {
        collectContexts(scans);
    }

    /** The table the service queries for this node. */
    public com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata getAdapterRef() {
        // Uses the base class's getMetadata, not this node's join Adapter from getMetadata2.
        return getMetadata();
    }

    @Override
    public int getWidth() {
        return countColumns();
    }

    /** The position the next column added to this node takes. */
    public int nextColumnIndex() {
        return getColumnCount();
    }

    /**
     * The same as setMapping.
     */
    public void setBinding(ColumnBinding binding) {
        setMapping(binding);
    }

    /** Removes the edges whose two tables are both inside this query tree. */
    public void pruneChildren(ArrayList<JoinEdge> edges) {
        // The caller's list is changed in place; an edge stays when either of its ends is outside
        // this tree, and contains matches scans by equals.
        ArrayList<CloudTableScan> scans = new ArrayList<CloudTableScan>();
        collectContexts(scans);
        edges.removeIf(e -> scans.contains(e.left) && scans.contains(e.right));
    }
}

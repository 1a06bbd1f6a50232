package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.JoinCandidate;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ScanPlan;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;

/**
 * The query pushed down to a data source for one table scan. Child selects read the child tables
 * of the same object in one request (joined through their parent relation); references read
 * related rows that the source returns with each row. Output columns are this select's own
 * columns, then each child's columns in child order.
 */
public class NestedSelect extends AbstractQuery {

    private final ArrayList<NestedSelect> children = new ArrayList<NestedSelect>();
    /** The relation to the parent select's table; null for the top select. */
    private final TableRelation parentRelation;
    /** Aliases of the aggregate columns the source computes after the table columns. */
    public String[] aliases;
    /** Set when ORDER BY, SKIP and LIMIT were pushed to the source (the source's counters are undone on a fallback). */
    public boolean isDistinct;
    public boolean isOuter;
    public boolean isSorted;
    /** The rows feed a cache: the table's high water mark follows the rows' modification times. */
    public boolean isReadOnly;
    /** The rows refresh fetched rows: deleted rows only update the cache. */
    public boolean isFetched;
    /** Cache loads: read every row again (reloadAll) after the cached rows were dropped (clearFirst). */
    public boolean reloadAll;
    public boolean clearFirst;
    /** The column the rows are read in the order of (a cache load that resumes); null for no order. */
    private FieldSpec orderSpec;
    private final ArrayList<Object> clauses = new ArrayList<Object>();
    private RowCursor reader;
    private boolean readerOpen;

    public NestedSelect(ScanPlan scanPlan) {
        super(scanPlan);
        this.parentRelation = null;
    }

    public NestedSelect(NestedSelect parent, ScanPlan target, TableRelation relation) {
        super(target);
        this.parentRelation = relation;
    }

    public TableMeta getTable() {
        return getTableMetadata();
    }

    public boolean hasParent() {
        return parentRelation != null;
    }

    public TableRelation getParent() {
        return parentRelation;
    }

    public int getChildCount() {
        return children.size();
    }

    public NestedSelect getChild(int i) {
        return children.get(i);
    }

    /** Adds a clause (such as the rows to skip and return) to the request. */
    public void addClause(Object clause) {
        clauses.add(clause);
    }

    /** The last clause added, the paging of the request; null when none was added. */
    public Object getPaging() {
        return clauses.isEmpty() ? null : clauses.get(clauses.size() - 1);
    }

    public void applySpec(FieldSpec spec) {
        this.orderSpec = spec;
    }

    public FieldSpec getOrderSpec() {
        return orderSpec;
    }

    /** The cost of the filter pushed down, 0 without one. */
    public int getFilterCount() {
        return filter == null ? 0 : filter.countLeaves();
    }

    /** Takes each candidate whose source is this scan as a child select (removed from the list). */
    public void expandFromList(List<JoinCandidate> candidates) {
        for (JoinCandidate c = JoinCandidate.takeMatching(candidates, sqlTable, true); c != null;
                c = JoinCandidate.takeMatching(candidates, sqlTable, true)) {
            NestedSelect child = new NestedSelect(this, c.target, c.relation);
            children.add(child);
            child.expandFromList(candidates);
        }
    }

    /**
     * A child select takes its key columns and the selected ones, but not the link to the parent
     * (the parent's key fills it). The references' filters are ANDed to the filter when the
     * native metadata asks for it, else the references are only bound. Children resolve last.
     */
    public void resolveReferences() throws SqlException {
        TableMeta table = getTableMetadata();
        if (parentRelation != null) {
            ColumnMetadata2 link = parentRelation.getLinkColumn();
            boolean[] selected = sqlTable.getSelectedColumns();
            for (int i = 0; i < table.getColumnCount(); i++) {
                ColumnMetadata2 column = table.getColumn(i);
                if (column.getPrimaryKeyOrdinal() >= 0 || (column != link && selected[i])) {
                    addColumn(column);
                }
            }
        }
        boolean combine = table.getMetaNative().combineReferenceFiltersWithContextFilter();
        for (int i = 0; i < getReferenceCount(); i++) {
            ReferencedQuery ref = getReference(i);
            if (combine) {
                filter = QueryNode.combineAnd(filter, ref.buildFilter(this));
            } else {
                ref.bind(this);
            }
        }
        for (NestedSelect child : children) {
            child.resolveReferences();
        }
    }

    public void prepareStatement(SqlSession context) {
        super.prepareStatement(context);
        for (NestedSelect child : children) {
            child.prepareStatement(context);
        }
    }

    public void finishStatement(SqlSession context) {
        super.finishStatement(context);
        for (NestedSelect child : children) {
            child.finishStatement(context);
        }
    }

    /** Reads every row (from rr, else from a new request) into the scan's table. */
    public void fetchRows(SqlSession session, RowCursor rr, Object key) {
        if (rr == null) {
            rr = session.apiFor(getTableMetadata()).executeReader(this, 0L, false);
        }
        try {
            while (rr.read()) {
                storeRow(session, rr, key);
            }
        } finally {
            rr.close();
        }
    }

    /**
     * Reads the next row into the scan's table; the request is made on the first call and kept
     * open until it runs out.
     */
    public void fetchNextRow(SqlSession session, RowCursor rr, Object key) {
        if (rr == null) {
            if (reader == null || !readerOpen) {
                reader = session.apiFor(getTableMetadata()).executeReader(this, 0L, false);
                readerOpen = true;
            }
            rr = reader;
        }
        if (rr.read()) {
            storeRow(session, rr, key);
        } else {
            rr.close();
            readerOpen = false;
        }
    }

    /** Whether the request of fetchNextRow still has rows. */
    public boolean isReaderOpen() {
        return readerOpen;
    }

    /**
     * Inserts the current row, then the rows of its references and of its children; a child's
     * rows get this row's key in their link columns.
     */
    private void storeRow(SqlSession session, RowCursor rr, Object key) {
        TableMeta table = getTableMetadata();
        Object[] values = new Object[table.getColumnCount()];
        fillRow(values, rr);
        if (key != null) {
            Object[] keys = (Object[]) key;
            for (int k = 0; k < keys.length; k++) {
                values[table.getColumnNumber(parentRelation.getChildKeyColumn(k).getName())] = keys[k];
            }
        }
        sqlTable.insertRow(session, values, false);
        for (int i = 0; i < getReferenceCount(); i++) {
            RowReference row = rr.getReference(i);
            if (row != null) {
                ReferencedQuery ref = getReference(i);
                int[] ordinals = ref.getKeyOrdinals();
                Object[] keyData = new Object[ordinals.length];
                for (int k = 0; k < ordinals.length; k++) {
                    keyData[k] = values[table.getColumnNumber(getColumn(ordinals[k]).getName())];
                }
                ref.writeValues(session, row, keyData);
                ref.initialize(row);
            }
        }
        for (int i = 0; i < children.size(); i++) {
            RowCursor sub = rr.getReader(i);
            if (sub != null) {
                NestedSelect child = children.get(i);
                TableRelation relation = child.parentRelation;
                Object[] keys = new Object[relation.getKeyCount()];
                for (int k = 0; k < keys.length; k++) {
                    keys[k] = values[table.getColumnNumber(relation.getParentKeyColumn(k).getName())];
                }
                child.fetchRows(session, sub, keys);
            }
        }
    }
}

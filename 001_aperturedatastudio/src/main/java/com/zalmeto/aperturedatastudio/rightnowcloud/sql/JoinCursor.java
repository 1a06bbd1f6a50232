/*
 * Runs one combined adapter query for a table scan and its child queries, and walks the resulting
 * rows depth-first as a join with one Level per query node. Level 0 reads the top cursor, and each
 * later level reads the row cursor of its child query. initialize must run first: it builds the
 * levels once, applies any pending restrictions to a cloned query, opens the cursor and gives each
 * level its result source. fetchNext then calls advance repeatedly and returns only row
 * combinations that pass both the selection predicate and the join predicate. Each level copies
 * its columns into the shared values array at its own offset, and getValue reads from that array.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.DataSource;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.NestedQuery;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryNode;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueCollector;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import java.util.ArrayList;

public class JoinCursor extends MetadataContext {
    static String revision = "$Revision$";

    /**
     * Top query node; child i of this query feeds level i+1.
     */
    final QueryTable query;

    /**  Accumulated selection predicate used for filtering.*/
    Expression andExpression;
    /** Accumulated join predicate used during row matching.*/
    Expression joinExpression;

    /**
     * Set when fetchNext runs out of rows; only initialize clears it, and restart refuses to run
     * while it is set.
     */
    private boolean exhausted;
    /**
     * Sized to the query's total column count; each level writes its columns starting at its own
     * offset.
     */
    private Object[] values;//current view
    /**
     * Filled by addRestriction and consumed by the next initialize, which applies the entries to a
     * cloned query and then clears the list.
     */
    private ArrayList<ValueCollector> pendingRestrictions;

    /**
     * Computed by estimateSelectivity from how many join edges were removed from the list, scaled
     * down when the query has children.
     */
    float selectivity;
    private Level[] levels;
    /**
     * Depth that advance resumes from; it drops to -1 once level 0 is exhausted or after unwind.
     */
    private int levelIndex;
    private boolean initialized;
    /**
     * When true, levels deeper than 1 stream directly instead of buffering their rows.
     */
    boolean preferStreaming;

    @Override
	final void closeLevels() {
        if (levels != null)
            for (int i = 0; i < levels.length; i++) {
                if (levels[i] != null)
                    try {
                        levels[i].close();
                    } catch (SchemaException _x) {
                    }
            }
    }

    JoinCursor(CloudTableScan node) {
        // The outer-join flag is copied from the scan node, which must be a MetadataContext.
        this.query = new QueryTable(node, null);
        this.outerJoin = ((MetadataContext) node).outerJoin;
    }

    @Override
    final void finish() {
    }

    @Override
    final void seek(CloudSession session, int position) throws SchemaException {
    }

    @Override
    final String describe(CloudSession session) {

        String zQuery, zEand, zEjoin;
        AbstractCloudAdapter statement = session.getAdapterStatement(query.getAdapterRef());

        // If SQL generation fails, its error message is shown in place of the SQL, so describe
        // itself never throws for that reason.
        try {
            zQuery = statement.buildSql(this.query);
        } catch (SchemaException ex) {
            zQuery = ex.getMessage();
        }

        StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append('\n');
        buf.append("isOuterJoin=[").append(this.outerJoin).append("]\n");
        buf.append("query=[").append(zQuery).append("]\n");

        zEand = (this.andExpression == null) ? "null" : this.andExpression.describe(session);
        buf.append("eAnd=[").append(zEand).append("]\n");
        zEjoin = (this.joinExpression == null) ? "null" : this.joinExpression.describe(session);
        buf.append("eJoin=[").append(zEjoin).append("]\n");

        return buf.toString();
    }

    @Override
    final boolean restart(CloudSession session) throws SchemaException {

        // Resets the flags on every level without closing or reopening their cursors, then fetches
        // the first row again.
        ErrorFactory.require(!exhausted, "Cursor cannot restart");
        this.levelIndex = 0;
        //cursors are already open, simply backtrack
        for (int i = 0; i < levels.length; i++) {
            Level level = levels[i];
            level.positioned = false;
            level.loaded = false;
            level.pendingFill = true;
            level.nullPadded = false;
        }
        return fetchNext(session);
    }

    @Override
    final boolean fetchNext(CloudSession session) throws SchemaException {

        if (exhausted)
            return false;

        // Each advance produces one row combination in the view buffer, and combinations that fail
        // either predicate are skipped. After advance returns false, the cursor is marked
        // exhausted, so later calls return false without touching the levels.
        while (advance(session)) {
            if (andExpression == null || andExpression.test(session))
                if (joinExpression == null || joinExpression.test(session))
                    return true;
        }

        this.exhausted = true;
        return false;
    }
    //depth-first outer join iterator (to allow short-circuiting)

    final boolean advance(CloudSession session) throws SchemaException {

        // Example with two levels, parent row A and child rows c1 and c2: level 0 starts on A, the
        // index moves to level 1, which starts on c1 and returns. The next call, still at level 1,
        // moves to c2. After that, level 1 finds no row, closes and drops back to level 0, which
        // advances past A.
        resume: while (levelIndex >= 0) {
            Level level = levels[this.levelIndex];
            // A null slot is skipped by moving up to the parent level.
            if (level == null) {
                levelIndex--;
                continue resume;
            }
            boolean next;

            boolean useOuter;
            if (!level.positioned) {
                next = level.start();
                // On first visit, an outer level with no rows is padded with nulls once and yields
                // a single null row for the current parent; positioned stays false.
                level.nullPadded = useOuter = (level.outer && !next && !level.nullPadded && level.padWithNulls());
                level.positioned = next;
            } else {
                next = level.next();
                level.nullPadded = useOuter = (level.outer && !next && !level.positioned && !level.nullPadded && level.padWithNulls());
                level.positioned = next;
            }

            // With no row and no padding, the level closes and control returns to its parent,
            // which advances to its next row.
            if (!next && !useOuter) {
                //do not reset, let the parent do that when fetching again
                level.close();
                levelIndex--;
                continue resume;
            }

            // When the top level moves to a new row, levels 2 and deeper are marked to refill, so
            // buffered levels reread rows for the new parent.
            if (this.levelIndex == 0)
                for (int i = 2; i < levels.length; i++) {
                    levels[i].pendingFill = true;
                }

            // Not yet at the deepest level, so the walk descends and positions each deeper level
            // under the current parent row.
            if (levelIndex < levels.length - 1) {
                levelIndex++;
                continue resume;
            }
            //unwind the levels that were padded with nulls
            while (level.nullPadded) {
                level.nullPadded = false;
                level.close();
                level = levels[--levelIndex];
                continue;
            }
            // Rows already loaded, including null-padded ones, are skipped, so padding is not
            // overwritten.
            for (int i = 0; i < levels.length; i++)
                levels[i].load();
            return true;
        }
        return false;
    }

    /** Rewind all levels and prepare to restart.*/
    final void resetLevels() throws SchemaException {

        // Same flag reset as restart, but it neither checks exhausted nor fetches a row.
        for (int i = 0; i < levels.length; i++) {
            Level level = levels[i];
            level.positioned = false;
            level.loaded = false;
            level.pendingFill = true;
            level.nullPadded = false;
        }
        this.levelIndex = 0;
    }

    /** For level 0, closes and resets every level above level 0;
     * otherwise moves the current level index to the given level.*/
    final void resetToLevel(int level) throws SchemaException {

        // Levels above 0 are closed from the top down, and pendingFill is set so they reload when
        // revisited.
        if (level == 0) {
            while (this.levelIndex > 0) {
                Level topLevel = levels[this.levelIndex];
                if (topLevel != null) {
                    topLevel.close();
                    topLevel.positioned = false;
                    topLevel.pendingFill = true;
                }
                --this.levelIndex;
            }
        } else
            this.levelIndex = level;
    }

    /** Closes the levels from the current one down to level 0.*/
    final void unwind() throws SchemaException {
        // Leaves levelIndex at -1, so a later advance returns false at once.
        while (this.levelIndex >= 0) {
            Level level = levels[this.levelIndex];
            if (level != null)
                level.close();
            --this.levelIndex;
        }
    }

    final boolean hasNextMatch(CloudSession session) throws SchemaException {

        boolean next;
        // Works only on the current level. For level 0 the selection predicate is tested on each
        // loaded row, while deeper levels accept their first row. start marks the level positioned
        // even if it has no rows.
        Level level = this.levels[levelIndex];
        if (!level.positioned) {
            next = level.start();
            level.positioned = true;
        } else
            next = level.next();

        while (next) {
            level.load();
            if (levelIndex == 0 && andExpression != null) {
                if (andExpression.test(session))
                    return true;
            } else
                return true;

            next = level.next();
        }

        return false;
    }

    /** Copy source row into target array starting at specific column offset.*/
    private final void copyRow(QueryNode node, DataSource source, int offset) throws SchemaException {

        // The node's own columns come first, then each nested child's columns follow, taken
        // recursively from its row source. For example, width 3 at offset 0 with one child of
        // width 2 fills slots 0–2 and then 3–4.
        int width = node.getColumnCount();
        for (int i = 0; i < width; i++)
            values[i + offset] = source.getValue(i);

        offset += width;
        int countNested = node.getChildCount();
        for (int j = 0; j < countNested; j++) {
            NestedQuery nested = node.getChild(j);
            copyRow(nested, source.getRowSource(j), offset);
            offset += nested.getWidth();
        }
    }

    @Override
    final ColumnDef getColumnDef(int index) {
        return query.getColumnInfo(index);
    }

    @Override
    final void applySort(ArrayList<BaseStatement> list) {
    }

    @Override
    final SubqueryScan getSortInfo() {
        return null;
    }

    @Override
    final Object getValue(int index) throws SchemaException {
        // Holds the values of the last row combination that advance loaded.
        return this.values[index];
    }

    @Override
    final boolean isDirty() {
        return false;
    }

    /** Asks the adapter statement whether the query can be executed in a batch.*/
    final boolean matches(CloudSession session) throws SchemaException {

        // The statement is found or allocated through the session by the query's adapter
        // reference.
        AbstractCloudAdapter statement = session.getAdapterStatement(query.getAdapterRef());
        return statement.canExecuteInBatch(query);
    }

    @Override
    final void initialize(CloudSession session, MetadataContext tableBucket) throws SchemaException {

        // Levels and the view buffer are built only once. For example, a top query of width 4 with
        // children of 3 and 2 columns gives offsets 0, 4 and 7.
        if (!initialized) {
            int columnCount = this.query.countColumns();
            int levelCount = query.childCount() + 1;
            levels = new Level[levelCount];

            int offset = 0;
            for (int i = 0; i < levelCount; i++) {

                Level level;
                QueryTable target;
                if (i == 0) {
                    target = this.query;
                    //level 0 streams directly from the cursor
                    level = new DirectLevel(target, 0);
                    offset = target.getWidth();
                } else {
                    target = this.query.getChild2(i - 1);
                    //level 1 always streams, deeper levels are buffered unless streaming is preferred
                    if ((i == 1) || preferStreaming) {
                        level = new DirectLevel(target, offset);
                    } else
                        level = new BufferedLevel(target, offset);

                    offset += target.countColumns();
                }
                levels[i] = level;
            }
            // Sized by the full query's column count, which the level offsets index into.
            this.values = new Object[columnCount];
            initialized = true;
        }

        // Cleared on every initialize, so a reinitialized cursor can fetch rows again.
        this.exhausted = false;
        //find or alloc a statement
        AbstractCloudAdapter statement = session.getAdapterStatement(this.query.getAdapterRef());

        //apply the pending restrictions to a copy of the query
        QueryTable target;
        // Restrictions are applied to a clone, so the base query stays unrestricted for later
        // runs.
        if (pendingRestrictions == null)
            target = this.query;
        else {
            target = this.query.clone();
            for (int i = 0; i < this.pendingRestrictions.size(); i++)
                target.applyFilter(this.pendingRestrictions.get(i));
            this.pendingRestrictions.clear();
        }
        ResultCursor cursor;
        try {
            cursor = statement.openCursor(target, 0L, false);
        } catch (SchemaException ex) {
            // Only a SchemaException with error code -534 raised after restrictions were applied
            // is retried with the unrestricted query; any other error is rethrown.
            if (ex.getErrorCode() != -534 || this.pendingRestrictions == null)
                throw ex;

            // fall back to the unrestricted query
            cursor = statement.openCursor(this.query, 0L, false);

        }

        // Level 0 takes the top cursor and level i takes row cursor i-1; clearing positioned makes
        // the next advance call start.
        for (int i = 0; i < levels.length; i++) {
            Level level = levels[i];
            level.results = (i == 0) ? cursor : cursor.getRowCursor(i - 1);
            level.positioned = false;
        }
    }

    @Override
    final void setFetchSize(int size) {
    }

    @Override
    final boolean isDeferred(CloudSession session) {
        return false;
    }

    @Override
    final void attachConditions(Expression[] outerExprs, Expression joinExpression) throws SchemaException {
    }

    @Override
    final void attachCondition(CloudSession session, Expression expr) throws SchemaException {
    }

    @Override
    final int indexOfColumn(String z, String zTab, String zCol) {
        return query.findColumnIndex(z, zTab, zCol);
    }

    @Override
    final void attachTo(MetadataContext bucket) {
        if (this.andExpression != null)
            this.andExpression.attachTo(bucket);
        if (this.joinExpression != null)
            this.joinExpression.attachTo(bucket);
    }

    @Override
    final SchemaRef resolveSymbol(String zCorr, String zCol) {
        // Returns the schema reference of the scan that matches the correlation and column, or
        // null if none matches.
        CloudTableScan scan = query.findContext(zCorr, zCol);
        return (scan == null) ? null : scan.cloudTable.schemaRef;
    }

    @Override
    final int getColumnCount() {
        return this.query.countColumns();
    }

    @Override
    final boolean isGrouped() {
        return false;
    }

    /** Detaches and returns the join predicate.*/
    @Override
    final Expression takeJoinCondition() {
        // The caller takes over the join predicate; a second call returns null.
        Expression result = this.joinExpression;
        this.joinExpression = null;
        return result;
    }

    /** Extracts the reusable AND-ed terms of the selection predicate.*/
    @Override
    final Expression extractCondition() {
        // Returns null when there is no selection predicate.
        Expression result = null;
        if (this.andExpression != null)
            result = extractAndTerms(this.andExpression);
        return result;
    }

    /**Extracts AND-ed terms from an expression.
     * Will walk down AND subexpressions is any depth, but does not
     * dig any deeper.*/
    static Expression extractAndTerms(Expression e) {

        // For operator 28, the terms from both operands are combined with Expression.and. A
        // reusable term is copied and the original released, and any other term contributes null.
        int op = e.getOperator();
        Expression eLeft = e.left();
        Expression eRight = e.right();
        if (op == 28) 
        {
            return Expression.and(extractAndTerms(eLeft), extractAndTerms(eRight));
        } else if (e.reusable) 
        {
            Expression result = new Expression(e);
            e.release();

            return result;
        } 
        else
            return null;
    }

    /** Transforms JOIN ON conditions into join edges.*/
    @Override
    final void collect(CloudSession session, ArrayList<JoinEdge> edges, int tableIndex) {
        // Adds edges only when a join predicate exists, passing this cursor and the table index
        // along.
        if (joinExpression != null)
            joinExpression.collect(session, edges, this, tableIndex);
    }

    /** Estimate selectivity based on the number of join edges and filters.*/
    final void estimateSelectivity(ArrayList<JoinEdge> edges) throws SchemaException {

        // The selectivity is the fraction of edges removed from the list by the query. For
        // example, with 4 edges and 1 left it is 0.75, and with children present and a filter
        // width of 50 it becomes 0.525. With no edges it is 1.
        int edgeCount = 0;
        if (edges != null) {
            edgeCount = edges.size();
            query.addChildren(edges);
            query.pruneChildren(edges);
        }
        query.buildColumns();
        if (edgeCount == 0)
            selectivity = 1;
        else {
            selectivity = (float) (edgeCount - edges.size()) / edgeCount;
            int filterWidth = query.getFilterWidth();
            if (query.childCount() > 0) {
                if (filterWidth == 0)
                    selectivity *= 0.2F;
                else if (filterWidth < 100)
                    selectivity *= 0.7F;
                else
                    selectivity *= 0.9F;
            }
        }
    }

    final ArrayList<CloudTableScan> collectConditions() throws SchemaException {

        // Every scan's filter is ANDed into the selection predicate, and every ON expression is
        // attached, detached and ANDed into the join predicate. Expression.and accepts the initial
        // null. The scans are returned to the caller.
        ArrayList<CloudTableScan> engines = new ArrayList<CloudTableScan>();
        this.query.collectContexts(engines);

        //collect top predicate
        for (int j = 0; j < engines.size(); j++) {
            CloudTableScan ctx = engines.get(j);
            this.andExpression = Expression.and(this.andExpression, ctx.filter);
        }

        if (this.andExpression != null)
            this.andExpression.attachTo(this);

        //collect join ON expressions
        for (int i = 0; i < engines.size(); i++) {
            Expression expr = engines.get(i).filterExpr;
            if (expr != null) {
                expr.attachTo(this);
                expr = expr.detach();
            }
            this.joinExpression = Expression.and(this.joinExpression, expr);
        }

        return engines;
    }

    @Override
    final boolean isJoinCursor() {
        return true;
    }

    @Override
    final boolean hasColumn(int index) {
        // A column counts as present unless the query marks it hidden.
        return !query.isColumnHidden(index);
    }

    @Override
    final void addRestriction(ValueCollector restriction) {
        // The list is created lazily, and its entries take effect at the next initialize.
        if (this.pendingRestrictions == null)
            this.pendingRestrictions = new ArrayList<ValueCollector>();
        this.pendingRestrictions.add(restriction);
    }

    @Override
    final QueryTable getInnerQuery() {
        return null;
    }

    @Override
    final void setParameters(Object[] params) {
    }

    @Override
    final int[] getColumnIndexes() {
        return null;
    }

    @Override
    final void setColumnIndexes(int[] indexes) {
    }

    /**
     * Reads rows straight from its result cursor; start and next both just advance it and never
     * rewind.
     */
    class DirectLevel extends Level {

        DirectLevel(QueryTable table, int offset) {
            super(table, offset);
        }

        /** Close current cursor.*/
        @Override
		final void close() throws SchemaException {
            if (results != null)
                results.close();
        }

        /** Load values from the cursor, overwriting the view buffer.*/
        @Override
		final void load() throws SchemaException {

            if (!loaded) {
                // Copies through copyRow, so nested child columns are filled as well.
                JoinCursor.this.copyRow(query, results, offset);
                loaded = true;
            }
        }

        @Override
		final boolean start() throws SchemaException {
            loaded = false;
            return results.advance();
        }

        @Override
		final boolean next() throws SchemaException {
            loaded = false;
            return results.advance();
        }
    }

    /**
     * On start with pendingFill set, reads the whole cursor into memory, then replays those rows
     * on each later start.
     */
    class BufferedLevel extends Level {

        ArrayList<Object[]> rows;
        int rowIndex;

        BufferedLevel(QueryTable table, int offset) {
            super(table, offset);
            rows = new ArrayList<Object[]>();
        }

        /** Close current cursor.*/
        @Override
		final void close() throws SchemaException {
        }

        /** Load values from the buffered row, overwriting the view buffer.*/
        @Override
		final void load() throws SchemaException {

            if (!loaded) {
                int width = query.getColumnCount();
                // rowIndex must point to a row that next has validated.
                Object[] row = rows.get(rowIndex);
                for (int i = 0; i < width; i++)
                    values[i + offset] = row[i];
                loaded = true;
            }
        }

        @Override
		final boolean start() throws SchemaException {

            // Rows are reread only when pendingFill is set; otherwise start replays the rows
            // already buffered from the beginning.
            if (pendingFill) {
                bufferRows();
                pendingFill = false;
            }
            rowIndex = -1;
            return next();
        }

        @Override
		final boolean next() throws SchemaException {
            loaded = false;
            ++rowIndex;
            // Returns false once rowIndex passes the last buffered row, including when no rows
            // were buffered.
            if (rowIndex >= rows.size())
                return false;
            else
                return true;
        }

        private final void bufferRows() throws SchemaException {

            // Drains and closes the cursor, so the rows are held only in the list afterwards.
            rows.clear();
            rowIndex = -1;

            int width = query.getColumnCount();
            while (results.advance()) {
                Object[] row = new Object[width];
                for (int i = 0; i < width; i++)
                    row[i] = results.getValue(i);
                rows.add(row);
            }
            results.close();
        }
    }

    /**
     * A Level owns one slice of the view buffer starting at offset and tracks its position through
     * the flags below.
     */
    abstract class Level {

        final QueryTable query;
        final int offset;
        final boolean outer;

        ResultCursor results; //pending data
        //rows must be reloaded from the cursor before the next start
        boolean pendingFill;
        //cursor positioned on a row
        boolean positioned;
        //current row copied into the view buffer
        boolean loaded;
        //current row padded with nulls for an outer join
        boolean nullPadded;

        Level(QueryTable query, int offset) {
            this.query = query;
            this.offset = offset;
            // A level at offset 0 is never treated as outer; otherwise the flag comes from the
            // query's context, which must be a MetadataContext.
            outer = (offset == 0) ? false : ((MetadataContext) query.getContext()).outerJoin;
        }

        /** Initialize cursor properties and advance to first row.*/
        abstract boolean start() throws SchemaException;

        /** Advance to next row.*/
        abstract boolean next() throws SchemaException;

        /** Close current cursor.*/
        abstract void close() throws SchemaException;

        /** Load values from the cursor, overwriting the view buffer.*/
        abstract void load() throws SchemaException;

        /** Sets this level's columns to null in the view buffer.*/
		final boolean padWithNulls() throws SchemaException {
            // Marks the level loaded so load keeps the nulls, and always returns true so it can be
            // used inside the padding condition in advance.
            int width = query.getColumnCount();
            for (int i = 0; i < width; i++)
                values[i + offset] = null;
            loaded = true;
            return true;
        }
    }
}// end of JoinCursor

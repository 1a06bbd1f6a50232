package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueCollector;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * One node of a query's table tree (a table scan, a join or a cursor over joined rows).
 * The operations a node kind does not take keep the neutral answer given here.
 */
public abstract class MetadataContext
{
	/** Set when the table is on the inner side of an outer join. */
	boolean outerJoin;
	boolean isOuterJoin;
	/** True when the current row was matched by the join condition. */
	boolean hasMatch;
	/** True when the row is held back until the outer join is decided. */
	boolean deferred;
	boolean referenced;
	/** Set when the node's rows are read by more than one query tree. */
	public boolean shared;

	/** Adds the equalities of this node's conditions that involve the given table's column. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	final void collectReferences(SchemaRef table, String column, ArrayList links)
	{
		Expression conditions = this instanceof BaseTableAccess ? ((BaseTableAccess) this).filter : getFilter();
		if (conditions != null)
			conditions.collectLinks(links);
	}

	/** The same as startScan, hasRows and hasNext, under the names the cache loaders use. */
	final void execute(CloudSession session, MetadataContext previous) throws SchemaException
	{
		startScan(session, previous);
	}

	final boolean first(CloudSession session) throws SchemaException
	{
		return hasRows(session);
	}

	final boolean next(CloudSession session) throws SchemaException
	{
		return hasNext(session);
	}

	/** This node when it is a cloud table scan the qualifier names, else null. */
	public final CloudTableScan findContext(String schemaName, String tableName)
	{
		return this instanceof CloudTableScan && findAlias(schemaName, tableName) != null ? (CloudTableScan) this : null;
	}

	/** The cloud table a cloud table scan reads. */
	public final RowTable getRowTable()
	{
		return this instanceof CloudTableScan ? ((CloudTableScan) this).cloudTable : null;
	}

	/** The filter a cloud table scan passes to the service. */
	public final com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryExpr getCondition()
	{
		return this instanceof CloudTableScan ? ((CloudTableScan) this).getQueryNode() : null;
	}

	/** Hands the node's conditions to the join cursor that reads it. */
	final void attachJoin(JoinCursor cursor)
	{
		cursor.attachTo(this);
	}

	/** Restricts the node's rows to the values collected from the other side of a join. */
	final void applyFilter(ValueCollector values)
	{
		addRestriction(values);
	}

	/** The condition an outer join's null row must meet; no table node keeps one apart from its filter. */
	Expression getNullFilter()
	{
		return null;
	}

	/** True for a column the node does not fetch. */
	final boolean isColumnHidden(int column)
	{
		int[] map = getColumnIndexes();
		return map != null && column < map.length && map[column] == -1;
	}

	/** Marks the columns of the select list that belong to this node as used. */
	final void markAllUsed(Expression[] items)
	{
		for (Expression e : items)
			if (e.kind == 2 && e.owner == this)
				markColumnUsed(e.columnIndex);
	}

	/** Opens the rows of this node for a scan that follows the given node. */
	final void startScan(CloudSession session, MetadataContext previous) throws SchemaException
	{
		openAccess(session, previous);
	}

	/** Moves to the first row; false when there is none. */
	final boolean hasRows(CloudSession session) throws SchemaException
	{
		return restart(session);
	}

	/** Moves to the next row; false past the last. */
	final boolean hasNext(CloudSession session) throws SchemaException
	{
		return fetchNext(session);
	}

	void addRestriction(ValueCollector restriction) {}
	boolean advance(CloudSession session) throws SchemaException { return false; }
	void applySort(ArrayList<BaseStatement> list) {}
	void attachCondition(CloudSession session, Condition node) throws SchemaException {}
	void attachCondition(CloudSession session, Expression expr) throws SchemaException {}
	void attachConditions(Expression[] outerExprs, Expression joinExpression) throws SchemaException {}
	void attachTo(CloudSession session, MetadataContext parent) throws SchemaException {}
	void attachTo(MetadataContext bucket) {}
	void bindCondition(CloudSession session, Expression condition) throws SchemaException {}
	void bindTable(CloudSession session, int index) throws SchemaException {}
	boolean checkCondition(CloudSession session) throws SchemaException { return false; }
	void closeChildren() {}
	void closeCursor() {}
	void closeLevels() {}
	void collect(CloudSession session, ArrayList<JoinEdge> edges, int tableIndex) {}
	void collectEdges(CloudSession session, ArrayList<JoinEdge> edgeList, int side) {}
	void collectFilters(SchemaRef ref, String name, ArrayList<Expression> filters) throws SchemaException {}
	void collectTables(ArrayList<BaseStatement> tables) {}
	String describe(CloudSession session) { return toString(); }
	Condition detachFilter() { return null; }
	Expression extractCondition() { return null; }
	boolean fetchNext(CloudSession session) throws SchemaException { return advance(session); }
	SchemaRef findAlias(String schemaName, String tableName) { return null; }
	void finish() {}
	ColumnDef getColumn(int column) { return null; }
	int getColumnCount() { return getWidth(); }
	ColumnDef getColumnDef(int index) { return getColumn(index); }
	int getColumnIndex(String schemaName, String tableName, String columnName) { return -1; }
	int[] getColumnIndexes() { return null; }
	Expression getFilter() { return null; }
	QueryTable getInnerQuery() { return null; }
	QueryTable getKeyInfo() { return null; }
	int[] getKeys() { return null; }
	QueryTable getQuery() { return null; }
	SubqueryScan getSortInfo() { return null; }
	SubqueryScan getTable() { return null; }
	Object getValue(int column) throws SchemaException { return null; }
	int getWidth() { return 0; }
	boolean hasColumn(int index) { return index >= 0 && index < getWidth(); }
	int indexOfColumn(String z, String zTab, String zCol) { return getColumnIndex(z, zTab, zCol); }
	void initialize(CloudSession session, MetadataContext tableBucket) throws SchemaException {}
	boolean isDeferred(CloudSession session) { return false; }
	boolean isDirty() { return false; }
	boolean isGrouped() { return false; }
	boolean isJoin() { return false; }
	boolean isJoinCursor() { return false; }
	boolean isOuter() { return outerJoin || isOuterJoin; }
	boolean isPlaceholder() { return false; }
	boolean isProjected() { return false; }
	boolean isReady() { return false; }
	boolean isSingleRow() { return false; }
	void markColumnUsed(int column) {}
	boolean open(CloudSession session) throws SchemaException { return false; }
	void openAccess(CloudSession session, MetadataContext previous) throws SchemaException {}
	MetadataContext optimize(CloudSession session, ArrayList<MetadataContext> ready) throws SchemaException { return this; }
	MetadataContext prepareAccess(CloudSession session, ArrayList<MetadataContext> accessList) throws SchemaException { return this; }
	void prepareScan(CloudSession session) throws SchemaException {}
	void registerConditions(Expression[] conditions, Expression condition) throws SchemaException {}
	void registerParent(MetadataContext parent) {}
	void releaseScan(CloudSession session) {}
	void reorderChildren() {}
	void reset() {}
	SchemaRef resolveSymbol(String zCorr, String zCol) { return null; }
	boolean restart(CloudSession session) throws SchemaException { return open(session); }
	void seek(CloudSession session, int position) throws SchemaException {}
	void setColumnIndexes(int[] columnIndexes) {}
	void setFetchSize(int size) {}
	void setKeyIndexes(int[] keys) {}
	void setParameters(Object[] params) {}
	void setValues(Object[] values) {}
	Expression takeJoinCondition() { return null; }
	String toDebugString(CloudSession session) { return toString(); }
	void unlink(MetadataContext child) {}
	SubqueryScan unsupportedTable() { return null; }
}

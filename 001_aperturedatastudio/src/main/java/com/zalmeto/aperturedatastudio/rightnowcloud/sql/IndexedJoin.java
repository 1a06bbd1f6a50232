package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueCollector;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexCursor;
import java.util.ArrayList;

/**
 * A MetadataContext entry that uses an index cursor to do an index join onto another table.
 *
 * The child's rows are materialised into an IndexScan, which is then walked by exact
 * match or range.  The end bound and the join condition are evaluated against each row
 * returned by the cursor; when no row is accepted the null row is exposed.
 */
public class IndexedJoin extends MetadataContext implements IndexedSource
{
	static String revision = "$Revision$"; //$NON-NLS-1$
	private final MetadataContext child;
	private final Expression condition;
	private final int columnCount;
	private Object[] currentRow;
	private CursorRow currentRecord;
	private Object[] nullRow;
	private IndexScan indexScan;
	private Expression startBound;
	private Expression endBound;
	private IndexCursor indexIterator;
	private boolean injectInClause;
	private boolean needsRebuild;
	private ValueCollector inClauseQuery;
	private boolean enabled;
	private MetadataContext parentNode;

	IndexedJoin(MetadataContext table)
	{
		// Width and condition are fixed here; condition is final and stays null when the child has
		// no filter and no null filter applies.
		child = table;
		columnCount = table.getWidth();

		isOuterJoin = table.isOuterJoin;

		// switch column references to this entry
		Expression copy = table.getFilter();
		if (copy != null)
		{
			copy.replaceTable(this);
		}

		if (isOuterJoin)
		{
			// Only outer joins get a null row, all nulls and columnCount wide, plus the child's
			// null filter; for inner joins nullRow stays null.
			nullRow = new Object[columnCount];
			Expression nullCheck = table.getNullFilter();
			if (nullCheck != null)
			{
				nullCheck.replaceTable(this);
				copy = Expression.and(copy, nullCheck);
			}
		}

		condition = copy;
	}

	@Override
	final void closeChildren()
	{
		if (child != null)
		{
			child.closeChildren();
		}
	}

	final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	final void prepareScan(CloudSession session) throws SchemaException
	{
		if (enabled)
		{
			// In-clause mode is rejected here; each call rebuilds the whole index from the child.
			ErrorFactory.check(!injectInClause);

			indexScan.reset(session);
			materializeRows(session);
		}
	}

	@Override
	final void releaseScan(CloudSession session)
	{
		if (enabled)
		{
			indexScan.reset(session);
		}
	}

	//-------------------------------------------------------------------
	// Builds the IndexScan from the first usable bound in the condition,
	// or an unkeyed one when there is none.  When asked, an exact match
	// on a hidden column of the child is turned into an in clause that
	// is pushed down to the child before scanning.
	//-------------------------------------------------------------------

	final void setupIndex(CloudSession session, boolean checkInClause) throws SchemaException
	{
		// Must run before attachTo or open, which use indexScan without a null check.
		if (condition != null)
		{
			analyzeCondition(session, condition);
		}

		// if there was no applicable key found in the table clause, simulate one
		if (indexScan == null)
		{
			indexScan = createIndexScan(session, -1);
		}

		// an exact match against a hidden child column is converted to an in clause
		// instead of trying to use a tabular index.
		if (checkInClause)
		{
			// Both fields hold the same object only in the KIND_RANGE case, where one copy bounds
			// both ends.
			if (startBound != null && startBound == endBound)
			{
				if (startBound.getOperator() == 21)
				{
					int target = startBound.getLeft().getColumnIndex();

					if (child.isColumnHidden(target))
					{
						injectInClause = true;
					}
				}
			}
		}
	}

	private final void analyzeCondition(CloudSession session, Expression expression) throws SchemaException
	{
		int oper = expression.getOperator();
		Expression left = expression.getLeft();
		Expression right = expression.getRight();

		// Operator 28 is split and both sides searched; the first leaf that yields an index wins
		// and later leaves return early.
		if (oper == 28)
		{
			analyzeCondition(session, left);
			analyzeCondition(session, right);
		}
		else
		{
			// already got a key bound.
			if (indexScan != null)
			{
				return;
			}

			int bound = BaseTableAccess.classifyCondition(expression);
			if (bound == BaseTableAccess.KIND_NONE)
			{
				return;
			}

			// Only a bound whose left side is a column of this entry can key its index.
			if (left.getOwner() != this)
			{
				return;
			}
			indexScan = createIndexScan(session, left.getColumnIndex());
			if (indexScan == null)
			{
				return;
			}

			switch (bound)
			{
				case BaseTableAccess.KIND_RANGE:
					// an exact match bounds both ends of the walk.
					startBound = new Expression(expression);
					endBound = startBound;
					break;
				case BaseTableAccess.KIND_START_ONLY:
					startBound = new Expression(expression);
					break;
				case BaseTableAccess.KIND_END_ONLY:
					endBound = new Expression(expression);
					break;
			}
			expression.release();
		}
	}

	private final IndexScan createIndexScan(CloudSession session, int columnIndex) throws SchemaException
	{
		SchemaRef temp = null;
		ColumnDef column = null;
		int[] strengths = new int[0];
		int[] columns = null;
		int[] lengths = null;

		// columnIndex -1, or a column the child cannot resolve, gives an index with no key
		// columns; otherwise one key column sized to the column's length.
		if (columnIndex != -1)
		{
			column = child.getColumn(columnIndex);
		}
		if (column == null)
		{
			columns = new int[0];
			lengths = new int[0];
		}
		else
		{
			columns = new int[1];
			lengths = new int[1];
			columns[0] = columnIndex;
			lengths[0] = column.getLength();
		}
		temp = session.environment.schemas.lookup("IDX"); //$NON-NLS-1$
		return new IndexScan(session.environment, temp, this, columns, lengths, false, false, false, false, strengths, null, true);
	}

	@Override
	final void reset()
	{
	}

	@Override
	final void bindTable(CloudSession session, int index) throws SchemaException
	{
		child.bindTable(session, index);
	}

	@Override
	final String toDebugString(CloudSession session)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString()).append('\n');
		buffer.append("isOuterJoin=[").append(isOuterJoin).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		String text = child.toDebugString(session);
		buffer.append("child=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		text = condition == null ? "null" : condition.toDebugString(session); //$NON-NLS-1$
		buffer.append("condition=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		text = startBound == null ? "null" : startBound.toDebugString(session); //$NON-NLS-1$
		buffer.append("eStart=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		text = endBound == null ? "null" : endBound.toDebugString(session); //$NON-NLS-1$
		buffer.append("eEnd=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		text = indexScan.describeColumns();
		buffer.append("indexColumns=[").append(text).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		buffer.append("injectInClause=[").append(injectInClause).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$

		return buffer.toString();
	}

	@Override
	final void attachTo(CloudSession session, MetadataContext parent) throws SchemaException
	{
		// Kept so materializeRows can attach the child under the same parent.
		parentNode = parent;

		// populate index for first use.
		if (!enabled)
		{
			// While disabled, each attach clears the index and any earlier in-clause values.
			indexScan.reset(session);
			inClauseQuery = null;

			// optimization: if the column to index is not actually in the table,
			// select a set of values from the other side of the join
			// to use as an in clause on the child table.
			if (injectInClause)
			{
				Expression left = startBound.getLeft();
				Expression filter = startBound.getRight();
				MetadataContext owner = filter.getOwner();
				int valueColumn = filter.getColumnIndex();
				int matchColumn = left.getColumnIndex();

				// collect the values from the other table
				boolean legal = owner.open(session);

				// Every row of the other side is read here, so its owner must be openable before
				// this entry is opened.
				ValueCollector temp = new ValueCollector(matchColumn, filter.getBufferSlot());
				while (legal)
				{
					temp.add(owner.getValue(valueColumn));
					legal = owner.advance(session);
				}

				temp.size();
				inClauseQuery = temp;
			}
			// The index is filled by the next open rather than here.
			needsRebuild = true;
		}
	}

	//-------------------------------------------------------------------
	// Scans all child rows via open/advance, converts each to a
	// CursorRow, and adds them to the IndexScan.  If an in clause
	// was injected (injectInClause), it is applied to the child
	// table before scanning.
	//-------------------------------------------------------------------

	private final void materializeRows(CloudSession session) throws SchemaException
	{
		// Applying the in clause before attach and open limits the child to rows matching the
		// collected values.
		if (inClauseQuery != null)
		{
			child.applyFilter(inClauseQuery);
		}
		child.attachTo(session, parentNode);

		Object[] temp;

		int recordCount = 0;
		boolean more = child.open(session);
		while (more)
		{
			// A fresh array per row, so rows added to the index never share storage.
			temp = new Object[columnCount];
			for (int i = 0; i < columnCount; i++)
			{
				temp[i] = child.getValue(i);
			}
			CursorRow record = new CursorRow(this, temp);
			// Positions run 0, 1, 2 and on in the order the child produced the rows.
			record.setPosition(recordCount++);
			indexScan.addRow(session, record, 0);
			more = child.advance(session);
		}
		// Cleared only after every row is added; an exception leaves the flag as it was.
		needsRebuild = false;
	}

	@Override
	final int getColumnIndex(String schemaName, String tableName, String columnName)
	{
		return child.getColumnIndex(schemaName, tableName, columnName);
	}

	//-------------------------------------------------------------------
	// Opens the index cursor.  Without a startBound the whole index is
	// walked, or a range walk is opened if there is an endBound.  With
	// a startBound the cursor is opened on the value of its right side.
	// Returns true if at least one matching row was found.
	//-------------------------------------------------------------------

	@Override
	final boolean open(CloudSession session) throws SchemaException
	{
		if (needsRebuild)
		{
			materializeRows(session);
		}

		if (startBound == null)
		{
			if (endBound == null)
			{
				indexIterator = indexScan.openFull(session);
			}
			else
			{
				indexIterator = indexScan.openRange(session);
			}
		}
		else
		{
			// The right side is evaluated at each open, so the cursor is repositioned for the
			// current values it reads.
			Object test = startBound.getRight().evaluate(session);
			int destId = startBound.getRight().getBufferSlot();
			int srcId = startBound.getLeft().getBufferSlot();
			indexIterator = SubqueryScan.openIndexCursor(session, startBound.getOperator(), test, destId, indexScan, srcId);
		}
		return (advance(session));
	}

	//-------------------------------------------------------------------
	// Advances to the next joined row.  Walks the index cursor until a
	// row passes the condition; stops at the first row that fails the
	// endBound.  If no row is accepted the null row is exposed.
	//-------------------------------------------------------------------

	@Override
	final boolean advance(CloudSession session) throws SchemaException
	{
		boolean found = false;

		hasMatch = false;
		deferred = false;

		while (true)
		{
			currentRecord = indexIterator.next();
			if (currentRecord == null)
			{
				break;
			}
			currentRow = currentRecord.getValues();
			// The walk stops at the first row failing endBound rather than skipping it, so rows
			// past the end are never examined.
			if (endBound != null && !endBound.test(session))
			{
				break;
			}
			// walk through the matching rows until the condition accepts one.
			if (condition == null || condition.test(session))
			{
				found = true;
				break;
			}
		}
		if (found)
		{
			return true;
		}

		// no match — null row.
		currentRecord = null;
		// With no accepted row, getValue reads from nullRow, which holds nulls for an outer join.
		currentRow = nullRow;
		return false;
	}

	@Override
	final boolean checkCondition(CloudSession session) throws SchemaException
	{
		// The null row is exposed before testing, so the condition sees nulls for every column of
		// this entry; it passes untested when there is no condition or a constant one owned
		// elsewhere.
		hasMatch = false;
		deferred = true;
		currentRow = nullRow;
		currentRecord = null;
		return (condition == null) || (condition.getOwner() != this && condition.constant) || condition.test(session);
	}

	@Override
	final void registerParent(MetadataContext parent)
	{
		// Conditions and bounds are rebound to the parent and the child follows; registering this
		// entry as its own parent changes nothing.
		if (parent != this)
		{
			if (condition != null)
			{
				condition.replaceTable(parent);
			}
			if (startBound != null)
			{
				startBound.replaceTable(parent);
			}
			if (endBound != null)
			{
				endBound.replaceTable(parent);
			}
			child.registerParent(parent);
		}
	}

	@Override
	public ColumnDef getColumn(int column)
	{
		return child.getColumn(column);
	}

	@Override
	final void collectTables(ArrayList<BaseStatement> tables)
	{
	}

	@Override
	final SubqueryScan getTable()
	{
		return null;
	}

	@Override
	final SchemaRef findAlias(String schemaName, String tableName)
	{
		return child.findAlias(schemaName, tableName);
	}

	@Override
	final Object getValue(int column) throws SchemaException
	{
		// Valid only after open; before that currentRow is null.
		return currentRow[column];
	}

	@Override
	final boolean isPlaceholder()
	{
		return false;
	}

	@Override
	final void markColumnUsed(int column)
	{
		// just satisfying an interface requirement.  should never be called.
	}

	@Override
	final void registerConditions(Expression[] conditions, Expression condition) throws SchemaException
	{
		// just satisfying an interface requirement.  should never be called.
	}

	@Override
	final void bindCondition(CloudSession session, Expression condition) throws SchemaException
	{
		// just satisfying an interface requirement.  should never be called.
	}

	@Override
	final int getWidth()
	{
		return columnCount;
	}

	@Override
	final boolean isProjected()
	{
		return true;
	}

	@Override
	final Expression getFilter()
	{
		return null;
	}

	@Override
	final void collectEdges(CloudSession session, ArrayList<JoinEdge> edges, int pass)
	{
		if (condition != null)
		{
			condition.collectEdges(session, edges, this, pass);
		}
		if (startBound != null)
		{
			startBound.collectEdges(session, edges, this, pass);
		}
		// In the KIND_RANGE case endBound is startBound, so skipping it avoids reporting the same
		// edges twice.
		if (endBound != null && endBound != startBound)
		{
			endBound.collectEdges(session, edges, this, pass);
		}
	}

	@Override
	final boolean isReady()
	{
		return true;
	}

	@Override
	public int hashIdentity()
	{
		return hashCode();
	}

	@Override
	public int getCardinality()
	{
		return 1;
	}

	@Override
	public int getMinCardinality()
	{
		return 0;
	}

	@Override
	public boolean[] createFlags()
	{
		return new boolean[columnCount];
	}

	@Override
	public boolean isDistinct()
	{
		return false;
	}

	@Override
	public IndexSpec findIndex(IndexScan scan)
	{
		return null;
	}

	@Override
	final QueryTable getKeyInfo()
	{
		// this routine is invalid on this type of MetadataContext entry.
		return null;
	}

	@Override
	final void setValues(Object[] values)
	{
		// just satisfying an interface requirement.  should never be called.
	}

	@Override
	final int[] getKeys()
	{
		// just satisfying an interface requirement.  should never be called.
		return null;
	}

	@Override
	final void setKeyIndexes(int[] keys)
	{
		// just satisfying an interface requirement.  should never be called.
	}
}

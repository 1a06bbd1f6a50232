/*
 * Runs a join by key lookup. Each distinct combination of the left plan's join-column values is
 * collected into a temporary query table. For each combination, the right plan is filtered on the
 * paired right columns and scanned. leftColumns and rightColumns are parallel lists, so position i
 * of each forms one equality pair. Before execution, recordReference gathers further referenced
 * columns into the pending lists, and isSatisfied weighs them against joinKeys and the left plan's
 * key groups.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnAlias;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntArrays;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

public class JoinGroup
{

	final ScanPlan leftSide, rightSide;
	final List<ColumnMetadata2> leftColumns;
	final List<ColumnMetadata2> rightColumns;
	/**
	 * A key group of the right plan; covers and isCompatible only match groups holding this same
	 * list instance.
	 */
	final List<ColumnAlias> joinKeys;
	final List<ColumnMetadata2> pendingRightColumns;
	final List<ColumnMetadata2> pendingLeftColumns;

	JoinGroup(ScanPlan left, ScanPlan right, ColumnMetadata2 leftColumn, ColumnMetadata2 rightColumn, List<ColumnAlias> joinKeys)
	{
		this.leftSide = left;
		this.rightSide = right;
		this.leftColumns = new ArrayList<>();
		this.leftColumns.add(leftColumn);
		this.rightColumns = new ArrayList<>();
		this.rightColumns.add(rightColumn);
		this.joinKeys = joinKeys;
		this.pendingRightColumns = new ArrayList<>();
		this.pendingLeftColumns = new ArrayList<>();
	}

	/**
	 * Appends the other group's column pairs in order, keeping both lists parallel.
	 */
	void absorb(JoinGroup other)
	{
		leftColumns.addAll(other.leftColumns);
		rightColumns.addAll(other.rightColumns);
	}

	public int getColumnCount()
	{
		return leftColumns.size();
	}

	boolean covers(JoinGroup other)
	{
		if ((leftSide == other.leftSide) && (rightSide == other.rightSide))
		{
			// Covering needs the same two plans, a superset of both column lists and the identical
			// joinKeys list.
			if (leftColumns.containsAll(other.leftColumns) && rightColumns.containsAll(other.rightColumns))
				return joinKeys == other.joinKeys;
		}
		return false;
	}

	boolean isCompatible(JoinGroup other)
	{
		if ((leftSide == other.leftSide) && (rightSide == other.rightSide))
			return joinKeys == other.joinKeys;
		return false;
	}

	void recordReference(SqlSession session, ColumnReference columnRef)
	{
		ScanPlan cp = columnRef.getScanPlan();
		ColumnMetadata2 column = cp.tempTable.metadata.getColumnByName(columnRef.columnName);
		if (column != null)
		{
			if (cp == rightSide)
			{
				// A right-side column is queued only if it belongs to joinKeys and is not yet
				// recorded, so it is counted once in isSatisfied.
				if (usesJoinKey(column) && !rightColumns.contains(column) && !pendingRightColumns.contains(column))
					pendingRightColumns.add(column);
			}
			else if (cp == leftSide)
			{
				// Left-side columns are queued without a duplicate check; isSatisfied only tests
				// membership.
				pendingLeftColumns.add(column);
			}
		}
	}

	boolean usesJoinKey(ColumnMetadata2 column)
	{
		for (ColumnAlias binding : joinKeys)
		{
			if (binding.getColumn() == column)
				return true;
		}
		return false;
	}

	boolean isSatisfied(SqlSession session)
	{
		// Every joinKeys column must be accounted for: with two key columns, one linked right
		// column plus one pending gives 2 == 1 + 1.
		if (joinKeys.size() != (rightColumns.size() + pendingRightColumns.size()))
			return false;

		List keyGroups = leftSide.getKeyGroups(session);
		// An empty key-group list for the left plan imposes no further requirement.
		if (keyGroups.isEmpty())
			return true;

		for (List testKeys : (List<List>) keyGroups)
		{
			boolean good = true;
			// A key group passes only if each of its columns was referenced on the left side; one
			// missing column rejects that group.
			for (ColumnAlias binding : (List<ColumnAlias>) testKeys)
			{
				ColumnMetadata2 column = binding.getColumn();
				if (pendingLeftColumns.contains(column))
					continue;

				good = false;
			}
			if (good)
				return true;
		}
		return false;
	}

	void execute(SqlSession session)
	{
		// The left temp table and query are set up first because createInterpreter reads the left
		// temp table's column types.
		leftSide.resetRequired = false;
		leftSide.initTempTable(session);
		leftSide.initQuery(session);
		rightSide.resetRequired = false;
		rightSide.initTempTable(session);
		QueryTable qTable = createInterpreter(session);
		int colCount = getColumnCount();
		DataReader iter = leftSide.openRawReader(session);
		try
		{
			while (iter.read())
			{
				// Each raw row is copied into the left plan before its join values are read for
				// the key table.
				leftSide.copyRow(session, iter);
				processRow(session, qTable, iter);
			}
		}
		finally
		{
			iter.close();
		}

		leftSide.markDone(session);
		RowNavigator nav = qTable.openNavigator(session);
		while (nav.hasNext())
		{
			Object keys[] = nav.nextRow();
			QueryNode filter = null;
			for (int cix = 0; cix < colCount; cix++)
			{
				ColumnMetadata2 column = leftColumns.get(cix);
				Object key = keys[cix];
				SqlTypes type = leftSide.tempTable.columnDefs[column.getIndex()];
				LiteralValue lit = new LiteralValue(key, type);
				MetadataRefNode ref = new MetadataRefNode(rightColumns.get(cix));
				QueryNode node;
				// A null key yields a SortNode on the right column instead of a FilterNode with
				// operator code 21 and the literal.
				if (key == null)
					node = new SortNode(ref);
				else
					node = new FilterNode(21, ref, lit);
				if (filter == null)
					filter = node;
				else
					filter = QueryNode.combineAnd(filter, node);
			}

			// filtered is cleared and a fresh filter added before each scan, so the right plan is
			// scanned once per distinct key tuple.
			rightSide.filtered = false;
			rightSide.addFilter(session, filter);
			rightSide.scanAll(session);
		}

		rightSide.markDone(session);
	}

	private QueryTable createInterpreter(SqlSession session)
	{
		// The key table gets a fresh temporary name and one column per left join column, typed and
		// named as in the left temp table.
		ColumnRef spec = session.database.catalog.newTempName();
		int eclen = getColumnCount();
		ColumnList cm = new ColumnList();
		SqlTypes[] types = new SqlTypes[eclen];
		for (int cix = 0; cix < eclen; cix++)
		{
			ColumnMetadata2 column = leftColumns.get(cix);
			int id = column.getIndex();
			types[cix] = leftSide.tempTable.columnDefs[id];
			ColumnInfo info = leftSide.tempTable.getColumnInfo(id);
			cm.put(info.getName(), info);
		}

		int props[] = new int[eclen];
		IntArrays.fill(props);
		QueryTable qt = new QueryTable(session.database, spec, 2, types, cm, props);
		qt.store = session.statements.createStore(qt, true);
		return qt;
	}

	// Adds the row's key values to the interpreter table unless an equal key is already stored.
	private void processRow(SqlSession session, QueryTable qTable, DataReader iter)
	{
		int eclen = getColumnCount();
		Object[] object = new Object[eclen];
		for (int cix = 0; cix < eclen; cix++)
		{
			ColumnMetadata2 column = leftColumns.get(cix);
			object[cix] = this.leftSide.readValue(session, iter, column);
		}

		// The primary-index lookup keeps one row per key tuple: left keys 1, 1, 2 store two rows,
		// so the right plan is scanned twice.
		if (!qTable.getPrimaryIndex().find(session, qTable.store, object).hasNext())
		{
			Row row = qTable.store.createRow(session, object, false);
			qTable.store.insert(session, row);
		}
	}
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RecordReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.KeyBinding;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.CompareCondition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.Condition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.IsNullCondition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SimpleCondition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntArrays;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.DataType;

/**
 * Joins two scan plans on paired columns. Distinct key tuples read from the left side drive one
 * filtered scan of the right side each.
 */
public class JoinGroup
{

	final ScanPlan leftSide, rightSide;
	final List<ColumnMetadata> leftColumns;
	final List<ColumnMetadata> rightColumns;
	final List<KeyBinding> joinKeys;
	/**
	 * Columns referenced after the group was built. isSatisfied reads them.
	 */
	final List<ColumnMetadata> pendingRightColumns;
	final List<ColumnMetadata> pendingLeftColumns;

	JoinGroup(ScanPlan left, ScanPlan right, ColumnMetadata leftColumn, ColumnMetadata rightColumn, List<KeyBinding> joinKeys)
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
	 * Appends the pairs in order, with no de-duplication, so leftColumns[i] still pairs with
	 * rightColumns[i].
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
		ColumnMetadata column = cp.tempTable.metadata.getColumnByName(columnRef.columnName);
		if (column != null)
		{
			if (cp == rightSide)
			{
				// A right column is recorded only if it is a join key and not already known. Every
				// left reference is recorded, including duplicates.
				if (usesJoinKey(column) && !rightColumns.contains(column) && !pendingRightColumns.contains(column))
					pendingRightColumns.add(column);
			}
			else if (cp == leftSide)
			{
				pendingLeftColumns.add(column);
			}
		}
	}

	boolean usesJoinKey(ColumnMetadata column)
	{
		for (KeyBinding binding : joinKeys)
		{
			if (binding.getColumn() == column)
				return true;
		}
		return false;
	}

	boolean isSatisfied(SqlSession session)
	{
		// Right columns plus pending ones must equal the key count. For example, 2 keys with 1
		// joined and 1 pending column passes.
		if (joinKeys.size() != (rightColumns.size() + pendingRightColumns.size()))
			return false;

		List keyGroups = leftSide.getKeyGroups(session);
		// With no key groups on the left side, the group is always satisfied. Otherwise some key
		// group must have every column referenced on the left.
		if (keyGroups.isEmpty())
			return true;

		for (List testKeys : (List<List>) keyGroups)
		{
			boolean good = true;
			for (KeyBinding binding : (List<KeyBinding>) testKeys)
			{
				ColumnMetadata column = binding.getColumn();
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
		// Both temp tables are prepared, and the left query is set up, before any left row is
		// read.
		leftSide.resetRequired = false;
		leftSide.initTempTable(session);
		leftSide.initQuery(session);
		rightSide.resetRequired = false;
		rightSide.initTempTable(session);
		QueryTable qTable = createInterpreter(session);
		int colCount = getColumnCount();
		RecordReader iter = leftSide.openRawReader(session);
		try
		{
			while (iter.read())
			{
				leftSide.copyRow(session, iter);
				processRow(session, qTable, iter);
			}
		}
		finally
		{
			iter.close();
		}

		// The left side is finished before any right scan starts.
		leftSide.markDone(session);
		RowNavigator nav = qTable.navigate(session);
		while (nav.hasNext())
		{
			Object keys[] = nav.nextRow().getValues();
			Condition filter = null;
			for (int cix = 0; cix < colCount; cix++)
			{
				ColumnMetadata column = leftColumns.get(cix);
				Object key = keys[cix];
				// The literal gets the left temp table's type for that column.
				DataType type = leftSide.tempTable.columnTypes[column.getIndex()];
				LiteralValue lit = new LiteralValue(key, type);
				ColumnRef ref = new ColumnRef(rightColumns.get(cix));
				SimpleCondition node;
				// A null key becomes an is-null test rather than a comparison against a null
				// literal.
				if (key == null)
					node = new IsNullCondition(ref);
				else
					node = new CompareCondition(21, ref, lit);
				if (filter == null)
					filter = node;
				else
					filter = Condition.and(filter, node);
			}

			// Cleared before each key's restriction, and the right side is scanned once per
			// distinct key.
			rightSide.filtered = false;
			rightSide.addRestriction(session, filter);
			rightSide.scanAll(session);
		}

		rightSide.markDone(session);
	}

	/**
	 * Builds a table with one column per left join column, typed and named from the left temp
	 * table, to hold the distinct key tuples.
	 */
	private QueryTable createInterpreter(SqlSession session)
	{
		TableSet.ResultSpec spec = session.database.factory.createSpec();
		int eclen = getColumnCount();
		ColumnMap cm = new ColumnMap();
		DataType[] types = new DataType[eclen];
		for (int cix = 0; cix < eclen; cix++)
		{
			ColumnMetadata column = leftColumns.get(cix);
			int id = column.getIndex();
			types[cix] = leftSide.tempTable.columnTypes[id];
			ColumnInfo info = leftSide.tempTable.columnInfo(id);
			cm.put(info.getName(), info);
		}

		int props[] = new int[eclen];
		IntArrays.fill(props);
		QueryTable qt = new QueryTable(session.database, spec, 2, types, cm, props);
		qt.rowStore = session.statements.createStore(qt, true);
		return qt;
	}

	// Adds the row's key values to the interpreter table unless an equal key is already stored.
	private void processRow(SqlSession session, QueryTable qTable, RecordReader iter)
	{
		int eclen = getColumnCount();
		Object[] object = new Object[eclen];
		for (int cix = 0; cix < eclen; cix++)
		{
			ColumnMetadata column = leftColumns.get(cix);
			object[cix] = this.leftSide.readValue(session, iter, column);
		}

		if (!qTable.getIndex().find(session, qTable.rowStore, object).hasNext())
		{
			Row row = (Row) qTable.rowStore.createRow(session, object, false);
			qTable.rowStore.insert(session, row);
		}
	}
}

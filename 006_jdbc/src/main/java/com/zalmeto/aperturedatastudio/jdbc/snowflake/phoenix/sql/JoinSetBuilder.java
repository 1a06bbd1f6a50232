/*
 * Gathers JoinGroups for a query plan and runs the first one that is complete. prepare passes the
 * builder to each materializable table in two rounds, onInsert and then onDelete, and then keeps
 * the groups whose isComplete is true. linkPair turns a column pair into groups in both
 * directions, and notifyRow passes column references on to every group. Execution is allowed only
 * when a ready group exists and the plan has exactly two tables.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.KeyColumn;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class JoinSetBuilder {
	private final QueryPlan query;
	private List<JoinGroup> joinGroups = new ArrayList();
	private List<JoinGroup> readyGroups;

	JoinSetBuilder(QueryPlan query) {
		this.query = query;
	}

	void prepare(Session session) {
		for (BaseTable table : this.query.tables) {
			if (!(table.canMaterialize()))
				continue;
			MaterializedTable mtab = (MaterializedTable)table;
			mtab.onInsert(session, this);
		}
		for (BaseTable table : this.query.tables) {
			if (!(table.canMaterialize()))
				continue;
			MaterializedTable mtab = (MaterializedTable)table;
			mtab.onDelete(session, this);
		}
		// readyGroups stays null until this line, so prepare must run before canExecute or
		// execute.
		this.readyGroups = (List)this.joinGroups.stream().filter(g -> g.isComplete(session)).collect(Collectors.toList());
	}

	boolean canExecute(Session session) {
		if (this.readyGroups.isEmpty())
			return false;
		if (this.query.tables.length != 2)
			return false;
		return true;
	}

	/**
	 * Only the first ready group runs; with no ready group, get(0) throws, so canExecute must
	 * return true first.
	 */
	void execute(Session session) {
		JoinGroup group = this.readyGroups.get(0);
		group.execute(session);
	}

	/**
	 * The first existing group that duplicates the new one causes it to be dropped; the first with
	 * the same sides and key list takes its columns; otherwise it is appended.
	 */
	void addGroup(JoinGroup jg) {
		for (JoinGroup eg : this.joinGroups) {
			if (eg.isDuplicateOf(jg)) {
				return;
			}
			if (eg.sameSidesAs(jg)) {
				eg.merge(jg);
				return;
			}
		}
		this.joinGroups.add(jg);
	}

	/**
	 * Pairs within one table or without a materialized table are ignored; each direction is tried
	 * so that either table can be the right side whose key is used.
	 */
	void linkPair(Session session, ColumnRef left, ColumnRef right) {
		MaterializedTable leftTable = left.getMaterializedTable();
		MaterializedTable rightTable = right.getMaterializedTable();
		if ((leftTable == null) || (rightTable == null) || (leftTable == rightTable)) {
			return;
		}

		Column leftCol = leftTable.schema.tableMeta.findColumn(left.columnName);
		Column rightCol = rightTable.schema.tableMeta.findColumn(right.columnName);
		collectJoins(session, leftTable, leftCol, rightTable, rightCol);
		collectJoins(session, rightTable, rightCol, leftTable, leftCol);
	}

	void notifyRow(Session session, ColumnRef cref) {
		for (JoinGroup group : this.joinGroups)
			group.recordRow(session, cref);
	}

	/**
	 * Makes one group for each right-table key set that contains rightCol, so a column in two keys
	 * gives two groups with different key lists.
	 */
	private void collectJoins(Session session, MaterializedTable leftTable, Column leftCol, MaterializedTable rightTable, Column rightCol)
	{
		List<List<KeyColumn>> rightKeys = rightTable.getKeyColumns(session);
		for (Iterator<List<KeyColumn>> kit = rightKeys.iterator(); kit.hasNext(); ) {
			List kset = (List)kit.next();
			for (Iterator<KeyColumn> rit = kset.iterator(); rit.hasNext(); ) {
				KeyColumn ref = rit.next();
				if (ref.getColumn() != rightCol)
					continue;
				JoinGroup jg = new JoinGroup(leftTable, rightTable, leftCol, rightCol, kset);
				addGroup(jg);
			}
		}
	}
}

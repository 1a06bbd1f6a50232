/*
 * Renders the WHERE part of a query as CQL, keeping only the conditions Cassandra can evaluate and
 * writing them in the order it requires. render clears the buffer and visits the expression. For a
 * condition list, renderWhere first runs orderIndexes, which stores key-column counts and index
 * flags in fields through collectColumn and countKeyColumns. It then visits the surviving
 * conditions with inWhereClause set, so the comparison visitors skip their own filtering. Outside
 * a condition list, visitComparison and visitInList decide alone whether a single condition can be
 * written, and a visit that writes nothing drops that condition.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Block;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Column;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Comparison;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.ConditionList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Empty;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Expression;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.InList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Limit;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Literal;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Ordering;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.TableRef;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import java.util.Arrays;

/**
 * Responsible for converting generic SQL syntax of the WHERE clause to CQL.
 * Its main responsibility is to determine the valid use of the WHERE clause
 * and whether conditions are dropped reflecting SQL to CQL compatibility.
 */
public class CqlWhereWriter extends QueryVisitor {
	private static String revision = "$Revision$";

	private static int UNSET = -1;

	private CassandraSession session;
	private StringBuilder sql;
	private boolean tableQualified;
	private boolean inWhereClause;
	/**
	 * These counts describe the table of the first resolved condition column. partitionKeyEnd is
	 * the position just past the partition key columns.
	 */
	private int partitionKeyCount;
	private int partitionKeyEnd;
	private int regularColumnCount;
	private boolean hasIndexColumn;
	/**
	 * Set by collectColumn when any condition column has kind 4 or kind 2 respectively.
	 * renderWhere uses them to refuse a request that requires a key.
	 */
	private boolean hasUniqueColumn;
	private boolean requireKey;

	public CqlWhereWriter(CassandraSession sess, boolean requireKey) {
		session = sess;
		this.requireKey = requireKey;
		sql = new StringBuilder();
	}

	/**
	 * Returns the internal builder itself, so its contents change on the next render call.
	 */
	public StringBuilder render(Expression expression) throws SqlException {
		inWhereClause = false;
		sql.setLength(0);

		expression.accept(this);
		return sql;
	}

	@Override
	public void renderWhere(ConditionList list) throws SqlException {
		int[] order = orderIndexes(list);
		// When a key is required, conditions on a kind-4 column with no kind-2 column present are
		// refused with the position restriction error before anything is written.
		if (requireKey && hasIndexColumn && !hasUniqueColumn) {
			throw session.getErrors().restrictionException(CassandraError.POSITION_CODE);
		}
		boolean first = true;
		inWhereClause = true;

		for (int i = 0; i < order.length; i++) {
			int col = order[i];
			if (col == UNSET)
				continue;
			Expression exp = list.get(col);
			// mark is taken before the separator, so a condition whose visit writes nothing is
			// rolled back together with its " AND ". first stays true until something is actually
			// written.
			int mark = sql.length();
			if (!first)
				sql.append(" AND ");
			int start = sql.length();
			exp.accept(this);
			if (sql.length() == start) {
				sql.setLength(mark);
				continue;
			}
			first = false;
		}
	}

	/**
	 * Returns the WHERE condition indexes ordered to accommodate CQL
	 * strict ordering: partition key conditions in column order, then
	 * clustering column conditions in column order, then equality
	 * conditions on indexed columns. Slots of dropped conditions are UNSET.
	 *
	 * Expression kinds: 21 is equality, 22 to 25 are range comparisons,
	 * 30 is an IN list.
	 */
	final int[] orderIndexes(ConditionList list) {
		int cnt = list.size();
		boolean[] indexed = new boolean[cnt];
		int[] indexColumns = new int[cnt];
		int[] kinds = new int[cnt];
		int[] partIndex;
		int batch = -1;

		for (int i = 0; i < cnt; i++) {
			collectColumn(list.get(i), i, indexed, indexColumns, kinds);
		}

		// Slots 0 to nkey-1 hold the condition index for each key column position. Slots from nkey
		// onward collect equalities on indexed non-key columns, so cnt extra slots are enough for
		// all of them.
		partIndex = new int[cnt + partitionKeyCount + regularColumnCount];
		Arrays.fill(partIndex, UNSET);
		int nkey = partitionKeyCount + regularColumnCount;
		int unk = nkey;
		for (int i = 0; i < cnt; i++) {
			Expression exp = list.get(i);
			int kind = kinds[i];
			boolean isParam = exp.isBound(session);
			// Conditions collectColumn skipped (kind 0) and conditions for which isBound is true
			// are not placed in any slot.
			if (kind > 0 && !isParam) {
				// c is the column's key position, or UNSET (-1) for a non-key column. A later
				// condition on the same key column overwrites an earlier one in its slot.
				int c = indexColumns[i];
				if (c == UNSET) {
					// equality on an indexed non-key column
					if (kind == 21 && indexed[i]) {
						partIndex[unk++] = i;
					}
				} else if (c < partitionKeyCount) {
					// supported partition key comparisons: EQ and IN
					if (kind == 21
						|| kind == 30)
					{
						partIndex[c] = i;
					}
				} else {
					// clustering column comparison
					partIndex[c] = i;
				}
			}
		}

		// check partition completeness
		boolean allPkWhere = true;
		for (int i = 0; i < partitionKeyCount; i++) {
			allPkWhere &= partIndex[i] != UNSET;
		}
		// If any partition key column lacks a usable condition, only the first partition slot
		// holding an indexed equality is kept and all other partition slots are cleared. With keys
		// a and b and only a = 1 on a non-indexed a, both slots end up empty.
		if (!allPkWhere) {
			boolean found = false;
			for (int i = 0; i < partitionKeyCount; i++) {
				int x = partIndex[i];
				if (!found) {
					if (UNSET != x
						&& (21 == kinds[x])
						&& indexed[x])
					{
						found = true;
					} else {
						partIndex[i] = UNSET;
					}
				} else {
					partIndex[i] = UNSET;
				}
			}
		}

		// column conditions
		int eqCtr = UNSET; // clustering key index for equality of indexed column
		int nid = partitionKeyCount + regularColumnCount;
		int gtCtr = UNSET;

		// Walks clustering slots in column order and stops at the first gap. Equality and IN
		// extend the prefix, and the first range comparison ends it. For clustering columns c1,
		// c2, c3 with c1 = 1, c2 > 5, c3 = 2, gtCtr stops at c2 and c3 is dropped; with only c1 =
		// 1 and c3 = 2, the gap at c2 drops c3.
		for (int i = partitionKeyCount; i < nid; i++) {
			int ix = partIndex[i];
			if (ix == UNSET)
				break;
			int kind = kinds[ix];
			if (21 == kind || 30 == kind) {
				gtCtr = i;
			} else if (21 < kind
					&& 25 >= kind)
			{
				gtCtr = i;
				break;
			}
		}

		if (gtCtr != UNSET) {
			for (int i = gtCtr + 1; i < nid; i++) {
				partIndex[i] = UNSET;
			}
		} else {
			// With no usable clustering prefix, at most the first clustering condition that is an
			// equality on an indexed column is kept.
			for (int i = partitionKeyCount; i < nid; i++) {
				int ix = partIndex[i];
				if (ix != UNSET) {
					// keep only the first indexed EQ column
					if (eqCtr != UNSET || !indexed[ix]
						|| (21 != kinds[ix]))
					{
						partIndex[i] = UNSET;
					} else {
						eqCtr = i;
					}
				}
			}
		}

		for (int i = nid; i < unk; i++) {
		}
		return partIndex;
	}

	/**
	 * Counts the leading partition key and regular key columns of the
	 * column's table.
	 */
	final void countKeyColumns(CassandraColumn column) {
		CassandraColumn cas = null;
		CassandraTable table = column.getTable();
		int cnt = table.getColumnCount();
		partitionKeyCount = 0;
		regularColumnCount = 0;
		// Only leading key columns are counted, because the loop stops at the first non-key
		// column. Non-partition key columns count only when their kind is 0.
		for (int i = 0; i < cnt; i++) {
			cas = table.getColumn(i);
			if (cas.isKey) {
				if (cas.isPartitionKey)
					partitionKeyCount++;
				else if (cas.kind == 0)
					regularColumnCount++;
			} else {
				break;
			}
		}
		partitionKeyEnd = partitionKeyCount;
	}

	private final void collectColumn(Expression expression, int index,
		boolean[] indexed, int[] columns, int[] kinds)
	{
		int kind = expression.getKind();
		if (21 <= kind && 25 >= kind
			|| 30 == kind)
		{
			CassandraColumn column = (CassandraColumn)
				expression.getReference().resolve();
			// A condition whose column does not resolve keeps kind 0 and is ignored by
			// orderIndexes.
			if (null == column)
				return;


			hasUniqueColumn |= column.kind == 2;
			hasIndexColumn |= column.kind == 4;

			// an IN list without values is skipped
			if (30 == kind) {
				Object[] str
					= ((InList) expression).values(session, column.getColumnType());
				// Returning here leaves kind 0, so the empty IN list is dropped.
				if (str.length == 0)
					return;
			}
			kinds[index] = kind;
			indexed[index] = column.isIndexed;
			// Only kind-0 columns get a key position; -1 is the same value as UNSET.
			columns[index] = column.kind == 0 ? column.getIndex() : -1;

			// Counts are taken from the first resolvable column's table, while partitionKeyCount
			// is still zero.
			if (partitionKeyCount == 0)
				countKeyColumns(column);
		}
	}

	@Override
	public void visitComparison(Comparison expression) throws SqlException {
		Expression left = expression.getLeft();
		CassandraColumn col = (CassandraColumn) left.getReference().resolve();
		Object value = expression.valueFor(session, col.getColumnType());
		int op = expression.getKind();
		// operatorSymbol gives null for a null value or an unknown kind. Nothing is then written,
		// and renderWhere rolls that condition back.
		String oper = operatorSymbol(op, value);

		// No ordering pass has run here, so the condition is checked against the column's own key
		// position.
		if (!inWhereClause) {
			int colIndex = col.getIndex();
			countKeyColumns(col);
			boolean avail = false;
			// For columns of kinds 1, 2, 4, 8 and 16, only an indexed equality on a
			// non-partition-key column passes. Its operator becomes " contains key " for kind 8
			// and " contains " otherwise.
			switch (col.kind) {
				case 1:
				case 2:
				case 4:
				case 8:
				case 16:
					avail = true;
					break;
			}

			// equality on an indexed column
			boolean eqInd = col.isIndexed && op == 21;

			boolean allow = false;
			if (avail) {
				if (eqInd) {
					// column is not a partition key
					if (!col.isPartitionKey) {
						allow = true;
					}
					if (allow) {
						if (col.kind == 8)
							oper = " contains key ";
						else
							oper = " contains ";
					}
				}
			} else {
				// Other columns pass with an indexed equality, an equality on the sole partition
				// key at position 0, or any comparison on the column just after the partition key.
				allow |= eqInd
					||
				(0 == colIndex && partitionKeyCount == 1 && op == 21)||
					(partitionKeyEnd == colIndex
					&&
					21 <= op && 25 >= op);
			}

			if (!allow)
				return;
		}

		if (null == oper) {
			return;
		}

		left.accept(this);
		sql.append(oper);
		session.appendValue(sql, col.getCqlType(), value);
	}

	@Override
	public void visitInList(InList in) throws SqlException {
		Expression left = in.getLeft();
		CassandraColumn col = (CassandraColumn) left.getReference().resolve();

		if (! inWhereClause) {
			int colIndex = col.getIndex();
			countKeyColumns(col);
			boolean allow = false;
			// Passes only for the sole partition key at position 0 or the column just after the
			// partition key.
			allow |= ((0 == colIndex) && partitionKeyCount == 1) | (partitionKeyEnd == colIndex);
				if (! allow) {
					return;
				}
		}

		Object[] values = in.values(session, col.getColumnType());
		// An empty list writes nothing. Otherwise values are comma-joined, for example id IN
		// (1,2).
		if (values.length == 0)
			return;
		left.accept(this);
		sql.append(" IN (");
		boolean first = true;
		for (int i = 0; i < values.length; i++) {
			if (! first)
				sql.append(",");
			session.appendValue(sql, col.getCqlType(), values[i]);
			first = false;
		}
		sql.append(")");
	}

	private static String operatorSymbol(int kind, Object value)
	{
		if (null == value)
			return null;

		switch (kind) {
			case 21:
				return " = ";
			case 22:
				return " >= ";
			case 23:
				return " > ";
			case 24:
				return " < ";
			case 25:
				return " <= ";
			case 30:
				return " IN ";
		};

		return null;
	}

	@Override
	public void visitEmpty(Empty expression) throws SqlException {
	}

	@Override
	public void visitLiteral(Literal expression) throws SqlException {
		CassandraColumn col = (CassandraColumn) expression.getReference().resolve();
		// Writes the resolved column's name as stored, with no quoting added.
		sql.append(col.name);
	}

	@Override
	public void visitBlock(Block block) throws SqlException {
	}

	@Override
	public void visitColumn(Column col) throws SqlException {
	}

	@Override
	public void visitLimit(Limit expression) throws SqlException {
	}

	@Override
	public void visitOrdering(Ordering expression) throws SqlException {
	}

	@Override
	public void visitTableRef(TableRef expression) throws SqlException {
		ReferenceMetadata reference = expression.getTableInfo().getReference();
		String table = reference.getName();
		// The schema name comes from the CassandraTable when set, otherwise from the parent's
		// name.
		String proxy = ((CassandraTable) reference.getParent()).getSchemaName();
		if (proxy == null)
			proxy = reference.getParent().getName();

		/*
		 * If the table name and the schema name are the same, the schema
		 * qualifier is not written.
		 */
		tableQualified = tableQualified || table.equals(proxy);

		// Writes the schema and then the table, each followed by a dot, before the child's output,
		// so schema ks and table users give "ks.users." first. The flag is reset afterwards, so
		// the next reference is qualified again.
		if (! tableQualified) {
			sql.append(proxy);
			sql.append(".");
			tableQualified = true;
		}
		sql.append(table);
		sql.append(".");
		expression.getChild().accept(this);
		tableQualified = false;
	}
}

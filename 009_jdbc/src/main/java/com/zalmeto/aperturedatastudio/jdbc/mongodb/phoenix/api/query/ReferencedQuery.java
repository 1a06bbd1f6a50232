/*
 * Represents a joined child table in the query tree and moves data between parent and child
 * through the relation's key columns. bind or buildFilter runs with the parent query first. It
 * records where each parent key column sits among the parent's selected columns, adds this table's
 * selected columns, and then recurses into the children with this query as their parent.
 * buildFilter also rebinds and ANDs the filters of the whole subtree, and writeValues and
 * initialize later walk the same tree alongside a RowSet's nested sub-rows.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ScanPlan;

/**
 * Query over a referenced table, tied to its parent query through the key columns in its
 * TableRelation; child references nest into a tree.
 */
public class ReferencedQuery extends AbstractQuery {

	static String footprint = "$Revision$";

	private final TableRelation metadata;
	int keyCount;
	/**
	 * For each relation key, the index of the parent key column among the parent query's selected
	 * columns, or -1 when it is absent.
	 */
	private int[] keyOrdinals;

	public ReferencedQuery(ScanPlan scanPlan, TableRelation metadata) {
		super(scanPlan);
		this.metadata = metadata;
		keyCount = metadata.getKeyCount();
		keyOrdinals = new int[keyCount];
	}

	/**
	 * Shares metadata and the keyOrdinals array with the original, so rebinding either copy
	 * changes both; columns and references are copied by the super constructor.
	 */
	private ReferencedQuery(ReferencedQuery original) {
		super(original);
		metadata = original.metadata;
		keyCount = original.keyCount;
		keyOrdinals = original.keyOrdinals;
	}

	protected ReferencedQuery copyQuery() {
		return new ReferencedQuery(this);
	}

	public TableRelation getMetadata() {
		return metadata;
	}

	public int[] getKeyOrdinals() {
		return keyOrdinals;
	}

	/**
	 * Columns are appended, not reset, so a second call on the same query adds them again.
	 * Children are bound after this query's columns exist, because their key ordinals index them.
	 */
	void bind(AbstractQuery snapshot) throws SqlException {
		for (int i = 0; i < keyCount; i++) {
			keyOrdinals[i] = snapshot.indexOfColumn(metadata.getParentKeyColumn(i));
		}
		int tableColumns = tableMetadata.getColumnCount();
		filter = sqlTable.getSelectQuery();
		boolean[] selectedColumns = sqlTable.getSelectedColumns();
		for (int i = 0; i < tableColumns; i++) {
			ColumnMetadata2 column = tableMetadata.getColumn(i);
			if (selectedColumns[i]) {
				addColumn(column);
			}
		}
		for (int i = 0; i < getReferenceCount(); i++) {
			getReference(i).bind(this);
		}
	}

	/**
	 * True when the column is this table's link column and the relation's index column has no
	 * primary key ordinal; otherwise every child must report it unkeyed, which also gives true
	 * when there are no children.
	 */
	boolean isUnkeyedColumn(String schema, String qual, String column) {
		if (getSqlTable().getOption(schema, qual) != null) {
			TableRelation m = getMetadata();
			if (column.equals(m.getLinkColumn().getName()))
				return m.getIndexColumn().getPrimaryKeyOrdinal() < 0;
		}

		int count = getReferenceCount();
		for (int i = 0; i < count; i++) {
			if (!getReference(i).isUnkeyedColumn(schema, qual, column)) {
				return false;
			}
		}
		return true;
	}

	QueryNode buildFilter(AbstractQuery snapshot) throws SqlException {
		for (int i = 0; i < keyCount; i++) {
			keyOrdinals[i] = snapshot.indexOfColumn(metadata.getParentKeyColumn(i));
			// An unresolved key takes the snapshot's own ordinal when the snapshot's relation uses
			// the same key column object at this index; the snapshot must then be a
			// ReferencedQuery or the cast fails.
			if (-1 == keyOrdinals[i]) {
				ReferencedQuery q = (ReferencedQuery) snapshot;
				if (null != q.getMetadata())
					if (metadata.getParentKeyColumn(i) == q.getMetadata().getChildKeyColumn(i)) {
						// Takes only the snapshot's ordinal for this slot.
						keyOrdinals[i] = q.getKeyOrdinals()[i];
					}
			}
		}

		int tableColumns = tableMetadata.getColumnCount();
		BindVisitor bv = new BindVisitor(metadata);
		QueryNode result = sqlTable.getSelectQuery();
		if (result != null) {
			// The select query is copied before BindVisitor rewrites it, so the scan plan's tree
			// stays unchanged.
			result = bv.visitChild(result.copy());
		}
		// A bounded scan also ANDs a projection on the relation's index column.
		if (!sqlTable.isUnbounded()) {
			MetadataRefNode ref = new MetadataRefNode(metadata.getIndexColumn());
			ProjectionNode node = new ProjectionNode(ref);
			result = QueryNode.combineAnd(result, node);
		}
		boolean[] selectedColumns = sqlTable.getSelectedColumns();
		for (int i = 0; i < tableColumns; i++) {
			ColumnMetadata2 column = tableMetadata.getColumn(i);
			if (selectedColumns[i]) {
				addColumn(column);
			}
		}
		// Keeps at least one column so this node still occupies an ordinal; the table must have a
		// column 0.
		if (getColumnCount() == 0) {
			addColumn(tableMetadata.getColumn(0));
		}
		for (int i = 0; i < getReferenceCount(); i++) {
			// Each child's filter is passed through this relation's visitor and ANDed in, so the
			// result covers the whole subtree.
			QueryNode cNode = getReference(i).buildFilter(this);
			if (cNode != null) {
				result = QueryNode.combineAnd(result, bv.visitChild(cNode.copy()));
			}
		}

		return result;
	}

	/**
	 * A child's node is passed back through this query's visitor, so it is rebound at every level
	 * on the way up; an index past the subtree gives null.
	 */
	ListNode resolveColumn(ValueCollection values, int index) throws SqlException {
		// positions past this query's own columns belong to the references, in order
		ListNode result = null;
		BindVisitor bv = new BindVisitor(metadata);
		if (index >= getColumnCount()) {
			index -= getColumnCount();
			for (int i = 0; i < getReferenceCount(); i++) {
				ReferencedQuery cr = getReference(i);
				int count = cr.getTotalColumnCount();
				if (index < count) {
					return (ListNode) bv.visitChild(cr.resolveColumn(values, index));
				}
				index -= count;
			}
		} else {
			ColumnMetadata2 col = getColumn(index);
			MetadataRefNode memref = new MetadataRefNode(col);
			result = (ListNode) bv.visitChild(new ListNode(memref, values));
		}
		return result;
	}

	public void writeValues(SqlSession context, RowSet parentRow, Object[] keyData) {
		Object[] data = new Object[tableMetadata.getColumnCount()];
		fillRow(data, parentRow);

		ColumnMetadata2[] pk = tableMetadata.getPrimaryKeyColumns();
		// keyData fills primary key columns in order, may be shorter than the key, and overwrites
		// any selected value at those positions.
		for (int i = 0; i < keyData.length; i++) {
			data[tableMetadata.getColumnNumber(pk[i].getName())] = keyData[i];
		}

		sqlTable.insertRow(context, data, true);

		// Child i pairs with sub-row i of parentRow; a null sub-row skips that child's whole
		// subtree.
		for (int i = 0; i < getReferenceCount(); i++) {
			RowSet row = parentRow.getReference(i);
			if (row != null) {
				ReferencedQuery cQuery = getReference(i);
				// figure out keyData required to write a sub row
				int keyCount = cQuery.keyOrdinals.length;
				Object[] oKeyData = new Object[keyCount];
				for (int k = 0; k < keyCount; k++) {
					// Child key ordinals index this query's selected columns, so values, including
					// keys just set, are read back from data by table column number.
					ColumnMetadata2 column = getColumn(cQuery.keyOrdinals[k]);
					oKeyData[k] = data[tableMetadata.getColumnNumber(column.getName())];
				}
				cQuery.writeValues(context, row, oKeyData);
			}
		}
	}

	/**
	 * Commits this table's temp data first, then recurses only into children that have a sub-row.
	 */
	public void initialize(RowSet parentRow) {
		sqlTable.commitTemp();
		for (int i = 0; i < getReferenceCount(); i++) {
			RowSet row = parentRow.getReference(i);
			if (row != null) {
				getReference(i).initialize(row);
			}
		}
	}

	/**
	 * Returns copyQuery's copy, which shares keyOrdinals with this query.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copyQuery();
	}

}

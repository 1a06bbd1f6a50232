/*
 * Holds one table's part of a query as a tree: the scan plan's selected columns, two filters, and
 * child ReferencedQuery nodes joined through relations. Columns across the tree share one flat
 * ordinal space. This node's own columns come first, then each reference's total columns in list
 * order, depth first. findColumnIndex, isFilterable and getColumnOperator walk that space by
 * subtracting each child's total width. collectTables, prepareStatement and finishStatement visit
 * the scan plans parent first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.JoinCandidate;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.UpdatableTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ScanPlan;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractQuery {

	static String footprint = "$Revision$";

	/**
	 * Selected columns in append order; their positions are this node's ordinals 0 to size-1.
	 */
	public ArrayList<ColumnMetadata2> columns = new ArrayList<ColumnMetadata2>();

	final TableMeta tableMetadata;
	private final UpdatableTable schema;
	final ScanPlan sqlTable;
	/**
	 * Child queries in join order; a child's position fixes its ordinal range and which sub-row of
	 * a RowSet it is paired with.
	 */
	private final ArrayList<ReferencedQuery> references = new ArrayList<ReferencedQuery>();

	protected QueryNode filter;
	protected QueryNode secondaryFilter;
	private Object userData;

	protected AbstractQuery(ScanPlan scanPlan) {
		this.schema = (UpdatableTable) scanPlan.getTable();
		this.tableMetadata = schema.metadata;
		this.sqlTable = scanPlan;
	}

	/**
	 * The column list is a shallow clone, each reference is copied through copyQuery so the
	 * subtree is independent, and filters and user data start null in the copy.
	 */
	protected AbstractQuery(AbstractQuery original) {
		columns = (ArrayList<ColumnMetadata2>) original.columns.clone();
		for (int i = 0; i < original.references.size(); i++) {
			ReferencedQuery ref = original.references.get(i);
			references.add(ref.copyQuery());
		}
		schema = original.schema;
		tableMetadata = original.tableMetadata;
		sqlTable = original.sqlTable;
	}

	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Object getUserData() {
		return userData;
	}

	public TableMeta getTableMetadata() {
		return tableMetadata;
	}

	public UpdatableTable getSchema() {
		return schema;
	}

	public ScanPlan getSqlTable() {
		return sqlTable;
	}

	/**
	 * Each matching candidate becomes a child that then loads its own children from the same list;
	 * the next sibling candidate is fetched before that child recurses.
	 */
	public void loadReferences(List<JoinCandidate> scans) {
		JoinCandidate scan = JoinCandidate.takeMatching(scans, sqlTable, false);
		while (scan != null) {
			ReferencedQuery ref = new ReferencedQuery(scan.source, scan.relation);
			references.add(ref);
			scan = JoinCandidate.takeMatching(scans, sqlTable, false);
			ref.loadReferences(scans);
		}
	}

	public void addReference(ReferencedQuery query) {
		references.add(query);
	}

	public ReferencedQuery getReference(int i) {
		return references.get(i);
	}

	public int getReferenceCount() {
		return references.size();
	}

	public void setFilter(QueryNode filter) {
		this.filter = filter;
	}

	public QueryNode getFilter() {
		return filter;
	}

	public void setSecondaryFilter(QueryNode filter) {
		this.secondaryFilter = filter;
	}

	public QueryNode getSecondaryFilter() {
		return secondaryFilter;
	}

	public void addColumn(ColumnMetadata2 column) {
		columns.add(column);
	}

	public int getColumnCount() {
		return columns.size();
	}

	public ColumnMetadata2 getColumn(int i) {
		return columns.get(i);
	}

	/**
	 * Matches by identity, not by name, so an equal-named column object from elsewhere gives -1.
	 */
	public int indexOfColumn(ColumnMetadata2 col) {
		int n = columns.size();
		for (int i = 0; i < n; i++) {
			if (col == columns.get(i))
				return i;
		}
		return -1;
	}

	/**
	 * Width of this whole subtree in the flat ordinal space: own columns plus every descendant's.
	 */
	public int getTotalColumnCount() {
		int result = columns.size();
		for (int i = 0; i < references.size(); i++) {
			result += references.get(i).getTotalColumnCount();
		}
		return result;
	}

	/**
	 * Own columns are searched by name only when schema and qualifier select this scan plan; -1
	 * means no match anywhere.
	 */
	public int findColumnIndex(String schema, String qual, String column) {
		int result = columns.size();
		if (sqlTable.getOption(schema, qual) != null)
			for (int i = 0; i < result; i++) {
				if (column.equals(columns.get(i).getName()))
					return i;
			}
		// base is where the current reference's range starts; with 3 own columns and a first
		// reference of total width 2, the second reference starts at 5.
		int base = result;
		for (int i = 0; i < references.size(); i++) {
			ReferencedQuery cdp = references.get(i);
			result = cdp.findColumnIndex(schema, qual, column);
			if (result != -1) {
				// A child hit is returned as is unless the child reports the column as unkeyed, in
				// which case base shifts it into this node's space, e.g. child index 1 under base
				// 5 gives 6.
				if (!cdp.isUnkeyedColumn(schema, qual, column)) {
					return result;
				} else {
					return result + base;
				}
			} else {
				// When the child's table matches but the column was not found, it is looked up
				// among the relation's child key columns and the parent ordinal recorded in
				// keyOrdinals for that key is returned.
				if (cdp.getSqlTable().getOption(schema, qual) != null) {
					TableRelation m = cdp.getMetadata();
					int count = m.getKeyCount();
					for (int j = 0; j < count; j++) {
						if (column.equals(m.getChildKeyColumn(j).getName())) {
							return cdp.getKeyOrdinals()[j];
						}
					}
				}
			}
			base += cdp.getTotalColumnCount();
		}
		return -1;
	}

	public ScanPlan findSqlTable(String schema, String qual) {
		if (sqlTable.getOption(schema, qual) != null)
			return sqlTable;
		for (int i = 0; i < references.size(); i++) {
			ScanPlan result = references.get(i).findSqlTable(schema, qual);
			if (result != null)
				return result;
		}
		return null;
	}

	public boolean isFilterable(int ordinal) {
		// Ordinals below the selected column count belong to this table and are filterable only
		// when its scan is bounded.
		if (ordinal < columns.size()) {
			ColumnMetadata2 column = columns.get(ordinal);
			return !sqlTable.isUnbounded() && column.canFilterOperator(30);
		}

		// Rebase past own columns, then skip each reference's width; with 3 own columns and
		// references of width 4 and 2, ordinal 8 becomes 5, then 1 in the second reference.
		// Ordinals beyond the tree give false.
		ordinal -= columns.size();
		for (int i = 0; i < references.size(); i++) {
			ReferencedQuery cdp = references.get(i);
			int count = cdp.getTotalColumnCount();
			if (ordinal < count) {
				return cdp.isFilterable(ordinal);
			} else {
				ordinal -= count;
			}
		}

		return false;
	}

	/**
	 * Own ordinals map through the column's table index to the schema's column info; others are
	 * routed as in isFilterable, and ordinals past the tree give null.
	 */
	public ColumnInfo getColumnOperator(int i) {
		if (i < columns.size()) {
			int ordinal = columns.get(i).getIndex();
			return schema.getColumnInfo(ordinal);
		} else {
			int ordinal = i - columns.size();
			for (int j = 0; j < references.size(); j++) {
				ReferencedQuery cdp = references.get(j);
				int count = cdp.getTotalColumnCount();
				if (ordinal < count) {
					return cdp.getColumnOperator(ordinal);
				} else {
					ordinal -= count;
				}
			}
		}
		return null;
	}

	/**
	 * Adds scan plans in preorder: this node, then each reference subtree.
	 */
	public void collectTables(ArrayList<ScanPlan> list) {
		list.add(sqlTable);
		for (int i = 0; i < references.size(); i++) {
			references.get(i).collectTables(list);
		}
	}

	/**
	 * Temp tables are initialized parent first in the same preorder that finishStatement uses to
	 * mark them done.
	 */
	public void prepareStatement(SqlSession context) {
		sqlTable.initTempTable(context);
		for (int i = 0; i < references.size(); i++) {
			references.get(i).prepareStatement(context);
		}
	}

	public void finishStatement(SqlSession context) {
		sqlTable.markDone(context);
		for (int i = 0; i < references.size(); i++) {
			references.get(i).finishStatement(context);
		}
	}

	/**
	 * Scatters row values, stored by selected-column position, into a table-wide array by table
	 * column number; data must be sized to the table's column count, and unselected slots are left
	 * untouched.
	 */
	void fillRow(Object[] data, RowSet row) {
		for (int i = 0; i < columns.size(); i++) {
			ColumnMetadata2 column = getColumn(i);
			data[tableMetadata.getColumnNumber(column.getName())] = row.getData(i);
		}
	}
}

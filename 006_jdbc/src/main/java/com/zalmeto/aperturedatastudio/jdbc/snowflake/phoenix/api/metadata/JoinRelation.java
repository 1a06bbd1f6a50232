/*
 * Describes one join between two table metadata objects as parallel from and to column arrays,
 * plus a direction that limits which way the join may be followed. One constructor derives the to
 * columns and the direction from a parent relation and its foreign key. The other takes the to
 * columns directly, keeps no parent relation and is always downward. Both set the inherited name
 * by joining table and column names around a direction marker.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Conceptually the JoinRelation is the parent/child relationship as described
 * in the data. However, it is technically the join between the inside fields of
 * the parent relation ( ie keyParts containing the parent key ) to the foreign 
 * key.
 * 
 * Note that the parent relation may be null.
 * 
 *
 */
public class JoinRelation extends BaseMetadata {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	private static final int BIDIRECTIONAL = 1;
	private static final int DOWNWARD = 2;
	private static final int UPWARD = 3;
	final DatabaseMetadata database;

	private DbTableMeta fromTable;
	private Column[] fromColumns;
	private DbTableMeta toTable;
	private Column[] toColumns;
	final ParentRelation parentRelation;
	final ForeignKey parentPath;
	private int direction;
	
	
	public JoinRelation(DatabaseMetadata database, DbTableMeta toTable, DbTableMeta fromTable, ForeignKey key, ParentRelation rel) {
		this.database = database;
		this.parentPath = key;
		this.parentRelation = rel;
		
		this.fromTable = fromTable;
		this.toTable = toTable;

		// Each key part of the relation gets one to column, looked up in the to table by that key
		// part, so rel's key-part count sets the array length; rel must not be null in this
		// constructor.
		int keyCount = rel.getKeyPartCount();
		this.toColumns = new Column[keyCount];
		for (int i=0; i < keyCount; i++) {
			this.toColumns[i] = this.toTable.findColumnByKey(rel.getKeyPart(i));
		}
		
		// The from side is always the from table's unique columns, so its length is not tied to
		// the key-part count used for the to side.
		this.fromColumns = this.fromTable.getUniqueColumns();
		
		String arrow = "_B_";
		
		// Both navigable gives BIDIRECTIONAL with _B_. Only the relation navigable gives UPWARD
		// with _U_. Any other case, including only the key being navigable, gives DOWNWARD with
		// _D_.
		if (rel.isNavigable() && key.isNavigable()) { 
			direction = BIDIRECTIONAL;
		} else if (rel.isNavigable()) {
			direction = UPWARD;
			arrow = "_U_";
		} else {
			direction = DOWNWARD;
			arrow = "_D_";
		}
		
		// Example: from table ORDERS with unique column ID, to table LINES with key column
		// ORDER_ID, and both sides navigable, yields the name ORDERSID_B_LINESORDER_ID; no
		// separator is put between the names.
		StringBuilder sb = new StringBuilder(256);
		sb.append(this.fromTable.name);
		
		for (int i=0; i < fromColumns.length; i++) {
			sb.append(fromColumns[i].name);
		}
		
		sb.append(arrow).append(this.toTable.name);
		for (int i=0; i < toColumns.length; i++) {
			sb.append(toColumns[i].name);
		}
		
		
		this.name = sb.toString();
	}
	
	/**
	 * Takes the from and to tables in the opposite order to the other constructor, and uses _to_
	 * as the marker in the name.
	 */
	public JoinRelation(DatabaseMetadata database, ForeignKey key, DbTableMeta fromTable, DbTableMeta toTable, Column[] toColumns) {
		this.database = database;
		this.parentPath = key;
		this.parentRelation = null;
		
		this.fromTable = fromTable;
		this.toTable = toTable;
		this.toColumns = toColumns;
		
		this.fromColumns = this.fromTable.getUniqueColumns();
		direction = DOWNWARD;
		
		StringBuilder sb = new StringBuilder(256);
		sb.append(this.fromTable.name);
		
		for (int i=0; i < fromColumns.length; i++) {
			sb.append(fromColumns[i].name);
		}
		
		sb.append("_to_").append(toTable.name);
		for (int i=0; i < toColumns.length; i++) {
			sb.append(toColumns[i].name);
		}
		
		
		this.name = sb.toString();
	}
// ---------------------------------------------------------------------------------------------------------------------
// accessor methods
// ---------------------------------------------------------------------------------------------------------------------	
	public int getFromColumnCount() {
		return fromColumns.length;
	}

	public DbTableMeta getFromTable() {
		return fromTable;
	}
	
	public Column getFromColumn(int i) {
		return fromColumns[i];
	}

	public Column getFromColumn() {
		return fromColumns[0];
	}
	
	public DbTableMeta getToTable() {
		return toTable;
	}
	
	public Column getToColumn() {
		return toColumns[0];
	}

	public Column getToColumn(int i) {
		return toColumns[i];
	}

	
	/**
	 * Delegates to the foreign key.
	 */
	public boolean isNativePath() {
		return parentPath.isCascadeDelete();
	}
	
	
	public ForeignKey getParentPath() {
		return parentPath;
	}
	
	/**
	 * Note the parentRelation may be null.
	 */
	public ParentRelation getParentRelation() {
		return parentRelation;
	}

	/**
	 * BIDIRECTIONAL permits both ways, UPWARD blocks only downward, and DOWNWARD blocks only
	 * upward.
	 */
	public boolean allowsDownward() {
		return direction != UPWARD;
	}
	
	public boolean allowsUpward() {
		return direction != DOWNWARD;
	}
// ---------------------------------------------------------------------------------------------------------------------
// convenience methods
// ---------------------------------------------------------------------------------------------------------------------	
	/**
	 * Returns the schema of the ToTable.
	 */
	public MetaSchema getToSchema() {
		return toTable.schema;
	}
	
	public MetaSchema getFromSchema() {
		return fromTable.schema;
	}
	
	/**
	 * Returns the index of the pair of columns in the key.
	 * If not found, returns -1.
	 */
	public int indexOfColumnPair(Column fromColumn, Column toColumn) {
		// Compares by identity, not equals, and checks the from and to column at the same index
		// together; the loop is bounded by the from column count.
		int size = fromColumns.length;
		for (int i=0; i < size; i++) {
			if (fromColumn == fromColumns[i] && toColumn == toColumns[i]) {
				return i;
			}
		}
		return -1;
	}
	

}

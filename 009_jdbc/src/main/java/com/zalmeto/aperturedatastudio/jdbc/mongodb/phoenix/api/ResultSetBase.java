/*
 * Holds state shared by result sets built from a nested select: the query, the session's factory,
 * and per-column width and metadata arrays sized to the query's column count. It also holds a row
 * list with a current-row position and special column indexes that start at -1. The constructor
 * calls the abstract init only when a session is given. next and isFinished return false here, so
 * advancing rows is left to subclasses.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class ResultSetBase {
	public static final int NOT_SET = -1;
	
	protected final NestedSelect query;
	protected final DriverApiBase factory;
	protected int currentRow;
	protected List<UriBuilder> rows = new LinkedList<>();
	protected AbstractQueryVisitor resolver = null;
	protected boolean complete;
	protected String alias;
	
	protected String displayName;
	protected HttpMethod connection;
	
	protected final int columnWidths[];
	protected final ColumnMetadata2 columnMetas[];
	
	protected int fieldCount;
	
	/**
	 * init runs from this constructor, before any subclass field initializers; a value init stores
	 * in a subclass field that has an initializer is overwritten afterwards.
	 */
	protected ResultSetBase(NestedSelect nativeResult, RestSession connection) {
		this.query = nativeResult;
		this.factory = connection == null ? null : connection.getFactory();
		this.alias = null;
		// A null query gives zero-length column arrays.
		final int size = nativeResult == null ? 0 : nativeResult.getColumnCount();
		this.columnWidths = new int[size];
		this.columnMetas = new ColumnMetadata2[size];
		this.fieldCount = 0;
		if(connection != null)
			init(connection);
	}
	
	protected abstract void init(final RestSession connection);
	
	/**
	 * Each index is -1 until init or a subclass finds that column.
	 */
	protected int keyIndex = -1;
	protected int valueIndex = -1;
	protected int startIndex = -1;
	protected int endIndex = -1;
	protected int sortIndex = -1;
	protected int groupIndex = -1;
	
	/** The total row count the server reported; NOT_SET when unknown. */
	protected int totalCount = NOT_SET;
	/** True when the rows are read through a server cursor, not by position and limit. */
	protected boolean forCursor;

	public int getTotalCount() {
		return totalCount;
	}

	/** The total-results text of a response; text that is no number leaves the count unknown. */
	public void setTotalResults(String total) {
		try {
			// For example, " 42 " gives 42, while null or "abc" gives NOT_SET.
			totalCount = total == null ? NOT_SET : Integer.parseInt(total.trim());
		} catch (NumberFormatException e) {
			totalCount = NOT_SET;
		}
	}

	public boolean isForCursor() {
		return forCursor;
	}

	public NestedSelect getQuery(){
		return query;
	}
	
	public NativeMetaObject getMetaObject(){
		return query == null || query.getTable() == null ? null : (NativeMetaObject)query.getTable().getMetaObject();
	}
	public boolean isComplete() {
		return complete;
	}
	public String getDisplayName() {
		return displayName;
	}
	
	public int[] getColumnWidths() {
		return columnWidths;
	}
	public int getColumnWidth(int idx) {
		return columnWidths[idx];
	}
	public ColumnMetadata2[] getColumnMetas() {
		return columnMetas;
	}

	public int getFieldCount() {
		return fieldCount;
	}

	public int getKeyIndex(){
		return keyIndex;
	}
	public int getValueIndex(){
		return valueIndex;
	}
	public int getStartIndex(){
		return startIndex;
	}
	public int getEndIndex(){
		return endIndex;
	}
	public int getSortIndex(){
		return sortIndex;
	}
	public int getGroupIndex(){
		return groupIndex;
	}
	
	protected Map<ColumnMetadata2, Object> _values;
	
	public Map<ColumnMetadata2, Object> getValues(){
		return _values;
	}
	/**
	 * The index is ignored; every position shares the single value map.
	 */
	public Map<ColumnMetadata2, Object> getValuesAt(int idx) {
		return getValues();
	}
	public void setAlias(String alias){
		// An empty alias is stored as null, so getAlias never returns "".
		this.alias = alias == null || alias.isEmpty() ? null : alias;
	}
	
	public String getAlias() {
		return alias;
	}
	
	/**
	 * True while currentRow has not reached the end of rows.
	 */
	public boolean hasPendingRows() {
		return currentRow < rows.size();
	}
	
	public int getCurrentRow() {
		return currentRow; 
	}
	
	public boolean next() {
		return false;
	}
	
	public boolean isFinished() {
		return false;
	}
}

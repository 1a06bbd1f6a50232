/*
 * Describes one table of a schema, with its type, lock and read-only flags, and caches its columns
 * from a SchemaDetector. getColumns fills the top-level list on first use unless setColumns
 * already did. getAllColumns builds a flattened list once, each parent placed before its
 * descendants.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;

/**
 * Tree representation of table
 *
 */
public class TableInfo {
	private final SchemaInfo schema;
	private final String name;
	private final TableType type;
	private final boolean locked;
	private ArrayList<SchemaToolColumn> columns;
	private ArrayList<SchemaToolColumn> allColumns;
	/**
	 * Starts false and is only ever set to true, by markReadOnly.
	 */
	private boolean readOnly;

	public TableInfo(SchemaInfo schema, String name, boolean locked) {
		this(schema, name, locked, TableType.TABLE);
	}

	public TableInfo(SchemaInfo schema, String name, boolean locked, TableType type) {
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.columns = null;
		this.allColumns = null;
		this.readOnly = false;
		this.locked = locked;
	}

	/** Get the name */
	public String getName() {
		return name;
	}

	public void markReadOnly() {
		this.readOnly = true;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public TableType getType() {
		return type;
	}

	/** Get the parent */
	public SchemaInfo getSchema() {
		return schema;
	}

	/** Get the columns */
	public List<SchemaToolColumn> getColumns(
			SchemaDetector detector) {
		// The detector is consulted only while nothing is cached; a list given to setColumns skips
		// detection.
		if (this.columns != null) {
			return this.columns;
		} else {
			this.columns = detector.detectColumns(this);
			return this.columns;
		}
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public String toString() {
		return name + " (" + type.toString() + ')';
	}

	/**
	 * Sets the flattened list of columns and their descendants
	 */
	public void setAllColumns(ArrayList<SchemaToolColumn> columns) {
		this.allColumns = columns;
	}

	/**
	 * Sets the top-level columns; columns with children do not include their descendants here
	 */
	public void setColumns(ArrayList<SchemaToolColumn> columns) {
		this.columns = columns;
	}

	/**
	 * Flattens the column tree into a list of every column and its descendants
	 */
	public ArrayList<SchemaToolColumn> getAllColumns(SchemaDetector schemaDetector)
			throws PhoenixException {
		// A list from setAllColumns or an earlier call is returned as is, even if the top-level
		// columns changed since.
		if (allColumns != null)
			return allColumns;

		// getColumns stores its result in the field, so the loop below reads the filled field
		// rather than a return value.
		if (null == columns)
			getColumns(schemaDetector);

		allColumns = new ArrayList<SchemaToolColumn>();
		for (SchemaToolColumn col : columns) {
			// Leaves are added directly, and parents go through flatten, which adds the parent and
			// then recurses. For top-level a(b, c(d)) and e, the result is a, b, c, d, e.
			if (col.getOrCreateChildren().isEmpty())
				allColumns.add(col);
			else
				flatten(col);
		}
		return allColumns;
	}

	private void flatten(SchemaToolColumn column) {
		allColumns.add(column);

		for (SchemaToolColumn child : column.getOrCreateChildren()) {
			if (child.getOrCreateChildren().isEmpty())
				allColumns.add(child);
			else
				flatten(child);
		}
	}
}

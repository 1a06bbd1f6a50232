package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/** Represents a table or view in a schema */
public class MetaTableEntry
{
	private final MetaSchemaEntry schema;
	private final String name;
	private final TableType type;
	private final boolean selectable;

	private ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> columns;
	private ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> flatColumns;
	private boolean readOnly;

	public MetaTableEntry(MetaSchemaEntry schema, String name, boolean selectable)
	{
		this(schema, name, selectable, TableType.TABLE);
	}

	public MetaTableEntry(MetaSchemaEntry schema, String name, boolean selectable, TableType type)
	{
		this.schema = schema;
		this.name = name;
		this.type = type;
		this.columns = null;
		this.flatColumns = null;
		this.readOnly = false;
		this.selectable = selectable;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * One-way: nothing here clears the read-only mark.
	 */
	public void markReadOnly()
	{
		readOnly = true;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public TableType getType()
	{
		return type;
	}

	public MetaSchemaEntry getSchema()
	{
		return schema;
	}

	/**
	 * Cached like the schema's tables: only a non-null result from the source is kept.
	 */
	public List<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> loadColumns(MetaTreeSource source)
	{
		if (this.columns != null)
		{
			return this.columns;
		}
		else
		{
			this.columns = source.getFields(this);
			return this.columns;
		}
	}

	public boolean isSelectable()
	{
		return selectable;
	}

	@Override
	public String toString()
	{
		return name + " (" + type.toString() + ')';
	}

	/**
	 * Manually sets the flat columns list on a table object
	 */
	public void setFlatColumns(ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> flatColumns){
		this.flatColumns = flatColumns;
	}

	/**
	 * Manually sets the nested columns list on a table object
	 */
	public void setColumns(ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> columns){
		this.columns = columns;
	}

	/**
	 * Returns a flatten list of all the columns.
	 * If the flat column list has already been generated, that list is returned.
	 * Otherwise, it generates the flat column list and returns that.
	 * If the column list is not loaded yet, it is loaded first.
	 * @return flattened list of columns.
	 */
	public ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> getFlatColumns(MetaTreeSource source) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException{
		if (this.flatColumns != null) {
			return this.flatColumns;
		}

		if (null == columns) {
			loadColumns(source);
			if (null == columns) {
				return new ArrayList<>();
			}
		}

		this.flatColumns = new ArrayList<>();
		for (com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn col : this.columns) {
			if (col.getChildren().isEmpty()) {
				this.flatColumns.add(col);
			} else {
				addFlatColumnsRecursive(col);
			}
		}

		return this.flatColumns;
	}

	/**
	 * Adds the column and, recursively, its children to the flat column list
	 */
	private void addFlatColumnsRecursive(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn column){
		/* Adds the current column into the list */
		this.flatColumns.add(column);

		/* If the children aren't empty... recurse!  */
		for (com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn col : column.getChildren()) {
			if (col.getChildren().isEmpty()) {
				this.flatColumns.add(col);
			} else {
				addFlatColumnsRecursive(col);
			}
		}
	}
}

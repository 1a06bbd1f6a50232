/*
 * Holds a routine's description, its schema, and its parameters and result columns, each kept as
 * the given array plus a name map rebuilt whenever the array is set.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.HashMap;

/**
 * A routine with parameters and result columns. Parameters may be accessed
 * either by index or name.
 *
 */
public class Routine extends BaseMetadata {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	
	protected String description;

	private AbstractParameter[] parameters;
	private AbstractColumn[] columns;
	private HashMap<String, AbstractParameter> parametersByName;
	protected HashMap<String, AbstractColumn> columnsByName;

	private MetaSchema schema;
	
	void setSchema(MetaSchema schema) {
		this.schema = schema;
	}
	
	public MetaSchema getSchema() {
		return this.schema;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns false when no parameters were set, whereas getParameterCount and getColumnCount need
	 * their setter to have run first.
	 */
	public boolean hasParameters() {
		return parameters != null && getParameterCount() > 0;
	}
	
	public int getParameterCount() {
		return parameters.length;
	}

	public int getColumnCount() {
		return columns.length;
	}
	
	public AbstractParameter getParameter(int index){
		return parameters[index];
	}

	public AbstractColumn getColumn(int index){
		return columns[index];
	}

	public AbstractParameter getParameter(String name) {
		return parametersByName.get(name);
	}
	
	public void setParameters(AbstractParameter[] parameters) {
		this.parameters = parameters;
		parametersByName = new HashMap<String, AbstractParameter>();

		// If two parameters share a name, the map keeps the later one, while index access still
		// reaches both.
		for (AbstractParameter p : parameters) {
			parametersByName.put(p.getName(), p);
		}
	}

	public void setColumns(AbstractColumn[] columns) {
		this.columns = columns;
		columnsByName = new HashMap<String, AbstractColumn>();

		// The same rule holds for columns: a duplicate name maps to the last column with that
		// name.
		for (AbstractColumn c : columns) {
			columnsByName.put(c.getName(), c);
		}
	}
}

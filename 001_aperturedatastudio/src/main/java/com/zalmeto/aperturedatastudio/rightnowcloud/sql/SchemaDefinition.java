package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.LinkedHashMap;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/** The tables a schema holds, by name; loaded from its source once. */
public class SchemaDefinition
{
	final String name;
	final Object source;
	final LinkedHashMap<String, BaseStatement> tables = new LinkedHashMap<String, BaseStatement>();
	private boolean loaded;

	SchemaDefinition(String name, Object source)
	{
		this.name = name;
		this.source = source;
	}

	/** Marks the definition loaded; tables are added as the schema's metadata is read. */
	void load() throws SchemaException
	{
		loaded = true;
	}

	boolean isLoaded() { return loaded; }

	void add(BaseStatement table)
	{
		tables.put(table.getName(), table);
	}

	BaseStatement find(String table)
	{
		return tables.get(table);
	}
}

/*
 * Holds a schema's name and visibility, builds a NativeCatalog node named after it, and fetches
 * its tables from a MetaTreeSource on first request, caching the list.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;

/** Represents a schema in a database */
public class MetaSchemaEntry
{
	private final String name;
	private final boolean visible;
	private ArrayList<MetaTableEntry> tables;

	public MetaSchemaEntry(String name, boolean visible)
	{
		this.name = name;
		this.tables = null;
		this.visible = visible;
	}

	public String getName()
	{
		return name;
	}

	public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog createNode(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter adapter)
	{
		com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog catalog = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog(adapter);
		catalog.setName(this.name);
		return catalog;
	}

	public ArrayList<MetaTableEntry> loadTables(MetaTreeSource source)
	{
		// The first non-null result is cached, so later calls return it even when a different
		// source is passed; if the source returns null, the next call asks again.
		if (this.tables != null)
		{
			return this.tables;
		}
		else
		{
			this.tables = source.getTables(this);
			return this.tables;
		}
	}

	public boolean isVisible()
	{
		return visible;
	}

	@Override
	public String toString()
	{
		return name;
	}
}

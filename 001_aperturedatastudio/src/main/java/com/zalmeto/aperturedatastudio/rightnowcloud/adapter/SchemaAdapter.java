/*
 * Abstract base for a schema back end. Subclasses must supply lookups of schemas and tables by
 * name, the native metadata of a table, views and cursors built from view metadata, and a
 * connection that yields a query runner. The paging and cached-lookup methods have working
 * defaults that report no paging and return null, so a subclass overrides only what it supports.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.NativeMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.MappedSchema;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.SchemaColumn;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool.SchemaTable;

public abstract class SchemaAdapter {

	static String revision = "$Revision$";

	public abstract RefreshSettings findSchema(String findName)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	public abstract AbstractCloudAdapter createSchemaView(final AdapterContext context,
			final RefreshSettings refreshSettings, ViewMetadata viewMetadata)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	public abstract AbstractDialectSettings findTable(String findName)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	public abstract NativeMetadata describeTable(AbstractDialectSettings args)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	public abstract AbstractTable openCursor(final ViewMetadata viewMetadata)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	public abstract AbstractQueryRunner connect()
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	/**
	 * Returns false unless overridden.
	 */
	public boolean supportsPaging() {
		return false;
	}

	/**
	 * This default returns null whatever the arguments, so callers must treat null as not found.
	 */
	public MappedSchema lookupSchema(String name, boolean refresh) {
		return null;
	}

	public SchemaTable lookupTable(String name, MappedSchema schema,
			boolean refresh) {
		return null;
	}

	/**
	 * Retrieves column metadata by name. Returns NULL if the column is not
	 * found.
	 *
	 * @param table
	 *            parent name
	 * @param column
	 *            column name
	 * @param refresh
	 *            TRUE to force a cache refresh
	 * @return Column metadata
	 */
	public SchemaColumn lookupColumn(String table, String column, boolean refresh)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
		// SchemaException is declared so that overrides may fail, although this default only
		// returns null.
		return null;
	}
}

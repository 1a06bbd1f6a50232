package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

/**
 * Catalog of the schemas supplied by a schema provider.
 */
public class SchemaCatalog
	{
	static String revisionTag = "$Revision$";
	ArrayList<MappedSchema> schemas;
	SchemaProvider provider;

	public SchemaCatalog(SchemaProvider provider)
		{
		this.provider = provider;
		}

	public SchemaCatalog(SchemaProvider provider, ArrayList<MappedSchema> schemas)
		{
		this.provider = provider;
		this.schemas = schemas;
		}

	public void refresh() throws SchemaException
		{
		ArrayList<MappedSchema> freshlyLoadedSchemas;
		try
			{
			// Load the schemas
			freshlyLoadedSchemas = provider.getSchemas();
			}
		catch (SchemaException x)
			{
			// Only this access error from the provider is tolerated, and it keeps the current
			// schemas. Any other failure propagates.
			if (x.getMessage().contains("Could not access \"admin\" database on server"))
				{
				freshlyLoadedSchemas = null;
				}
			else
				{
				throw x;
				}

			}
		// A null or empty result keeps the previous list, or starts an empty one if there is none
		// yet.
		if (null != freshlyLoadedSchemas && !freshlyLoadedSchemas.isEmpty())
			{
			schemas = freshlyLoadedSchemas;
			}
		else if (null == schemas)
			{
			schemas = new ArrayList<MappedSchema>();
			}

		// Keep only the schemas whose tables can be loaded
		ArrayList<MappedSchema> tmp = new ArrayList<MappedSchema>();
		for (int i = 0; i < schemas.size(); i++)
			{
			try
				{
				MappedSchema schema = schemas.get(i);
				schema.loadTables();
				tmp.add(schema);
				}
			catch (Exception e)
				{
				// a schema whose tables cannot be loaded is left out of the catalog
				}
			}
		// Schemas whose tables failed to load are dropped from the stored list until a later
		// non-empty provider result brings them back.
		if (tmp.size() != schemas.size())
			schemas = tmp;
		}

	public ArrayList<MappedSchema> getSchemas() throws SchemaException
		{
		try
			{
			// Every call refreshes and reloads all tables. Any failure is swallowed and the last
			// stored list is returned.
			this.refresh();
			}
		catch (Exception e)
			{
			// keep the previously known schemas
			}
		return schemas;
		}

	public ArrayList<SchemaTable> getTables(MappedSchema schema) throws SchemaException
		{
		return schema.getTables();
		}

	public ArrayList<SchemaColumn> getColumns(SchemaTable table) throws SchemaException
		{
		return table.getColumns();
		}

	public MappedSchema findSchema(String schemaName) throws SchemaException
		{
		// Called for its refresh; the loop then reads the updated schemas field. schemaName must
		// not be null.
		getSchemas();
		for (MappedSchema ms : schemas)
			{
			if (schemaName.equals(ms.getNativeName()))
				return ms;
			}
		return null;
		}

	}
// class SchemaCatalog

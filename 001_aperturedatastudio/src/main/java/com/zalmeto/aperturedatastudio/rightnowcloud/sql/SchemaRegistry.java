package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.LinkedHashMap;

/** The schema definitions of a database by name. */
public class SchemaRegistry
{
	private static final String[] RESERVED = { "PUBLIC", "_SYSTEM", "INFORMATION_SCHEMA" };
	private final LinkedHashMap<String, SchemaDefinition> schemas = new LinkedHashMap<String, SchemaDefinition>();

	static boolean isReserved(String name)
	{
		for (String r : RESERVED)
			if (r.equalsIgnoreCase(name))
				return true;
		return false;
	}

	/** The built-in schema names of a catalog version; from version 1 on with the information schema. */
	static String[] getNames(int version)
	{
		return version >= 1 ? RESERVED.clone() : new String[] { RESERVED[0], RESERVED[1] };
	}

	synchronized boolean exists(String name)
	{
		return schemas.containsKey(name);
	}

	/** The definition of the schema, made on first use. */
	synchronized SchemaDefinition lookup(String name)
	{
		return schemas.computeIfAbsent(name, n -> new SchemaDefinition(n, this));
	}

	synchronized void release(Object schema)
	{
		if (schema instanceof SchemaDefinition)
			schemas.remove(((SchemaDefinition) schema).name);
		else if (schema instanceof String)
			schemas.remove(schema);
	}

	/** The table of the given name in the given schema, or null. */
	BaseStatement find(CloudSession session, String table, String schema)
	{
		SchemaDefinition s;
		synchronized (this)
		{
			s = schemas.get(schema);
		}
		return s == null ? null : s.find(table);
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashMap;
import java.util.Locale;

/** The ids of the system tables the engine fills, by table name. */
public class SystemTableMap
{
	private static final HashMap<String, Integer> ids = new HashMap<String, Integer>();

	static
	{
		ids.put("SYSTEM_PROCEDURECOLUMNS", 7);
		ids.put("SYSTEM_CACHEINFO", 22);
		ids.put("SYSTEM_SESSIONINFO", 24);
		ids.put("SYSTEM_PROPERTIES", 25);
		ids.put("SYSTEM_SESSIONS", 26);
		ids.put("SYSTEM_SEQUENCES", 32);
		ids.put("SYSTEM_REMOTECACHES", 46);
		ids.put("SYSTEM_ADAPTERS", 47);
		ids.put("SYSTEM_PROCEDURERESULTCOLUMNS", 51);
	}

	/** The id of the table, or -1 for a name that is no system table. */
	static int lookup(String name)
	{
		Integer id = name == null ? null : ids.get(name.toUpperCase(Locale.ROOT));
		return id == null ? -1 : id.intValue();
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist;

import java.util.Properties;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectList;

/** The settings of a database with their defaults and Java types. */
public class DatabaseProperties
{
	private final Properties values;
	private final ObjectList entries = new ObjectList();

	public DatabaseProperties(Properties values)
	{
		this.values = values;
	}

	/** Declares a setting: its name, default and type name. */
	public void declare(String name, Object defaultValue, String type)
	{
		entries.add(new Object[] { name, defaultValue, type });
	}

	/** Each entry is { name, default, type name }. */
	public ObjectList getEntries() { return entries; }

	/** The value set, else the declared default. */
	public String lookup(String name)
	{
		String v = values.getProperty(name);
		if (v != null)
			return v;
		for (int i = 0; i < entries.size(); i++)
		{
			Object[] e = (Object[]) entries.get(i);
			if (e[0].equals(name))
				return e[1] == null ? null : e[1].toString();
		}
		return null;
	}
}

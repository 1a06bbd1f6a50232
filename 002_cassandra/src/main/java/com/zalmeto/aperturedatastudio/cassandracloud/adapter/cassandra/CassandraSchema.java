package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;

/**
 * The schema of a Cassandra database, built with the database's schema settings.
 */
public class CassandraSchema implements ResourceWriter
{
	final MetaDatabase database;
	final CassandraAdapter adapter;
	final CassandraSchemaSettings settings;

	public CassandraSchema(MetaDatabase database, CassandraAdapter adapter, CassandraSchemaSettings settings)
	{
		this.database = database;
		this.adapter = adapter;
		this.settings = settings;
	}

	/**
	 * Finds the end of the type name that starts at index i of a type string such as
	 * "map(text,list(int))": the index of the next '(', ',' or ')', or the string's length.
	 */
	public static int findType(String type, int i)
	{
		int n = type.length();
		while (i < n && "(,)".indexOf(type.charAt(i)) < 0)
			i++;
		return i;
	}
}

package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;

import java.util.ArrayList;

/**
 * A table of a keyspace, or a child table holding the elements of a collection column of its
 * parent. Key columns come first: partition key, then clustering columns.
 */
public class CassandraTable implements ReferenceMetadata
{
	private final String schemaName;
	private final String name;
	private final ReferenceMetadata parent;
	private final ArrayList<CassandraColumn> columns = new ArrayList<>();

	public CassandraTable(String schemaName, String name, ReferenceMetadata parent)
	{
		this.schemaName = schemaName;
		this.name = name;
		this.parent = parent;
	}

	void addColumn(CassandraColumn column)
	{
		columns.add(column);
	}

	public CassandraColumn getColumn(int index)
	{
		return columns.get(index);
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	/**
	 * @return the keyspace, or null if the table is named without one
	 */
	public String getSchemaName()
	{
		return schemaName;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public ReferenceMetadata getParent()
	{
		return parent;
	}
}

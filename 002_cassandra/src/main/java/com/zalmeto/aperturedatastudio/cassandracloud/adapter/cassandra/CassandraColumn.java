package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

/**
 * A column of a CassandraTable. kind tells how its values are read: 0 a simple value (a member of
 * a tuple when groupSize, its one-based member number, is above 0), 1 a set element, 2 a list
 * element and 4 its position, 8 a map key and 16 its value, 32 a collection rendered as text.
 */
public class CassandraColumn implements ReferenceMetadata
{
	public final String name;
	public final int kind;
	public boolean isKey;
	public boolean isPartitionKey;
	public boolean isIndexed;
	public int groupSize;
	/**
	 * The codec of the column's values, or of its elements for a collection.
	 */
	public Codec decoder;
	private final CassandraTable table;
	private final int index;
	private final String cqlType;
	private final DataType columnType;
	private boolean prepared;

	/**
	 * Adds the column to the table, at the next index.
	 */
	public CassandraColumn(CassandraTable table, String name, String cqlType, int kind, Codec decoder, DataType columnType)
	{
		this.table = table;
		this.name = name;
		this.cqlType = cqlType;
		this.kind = kind;
		this.decoder = decoder;
		this.columnType = columnType;
		this.index = table.getColumnCount();
		table.addColumn(this);
	}

	public Codec getCodec()
	{
		return decoder;
	}

	public DataType getColumnType()
	{
		return columnType;
	}

	/**
	 * @return the CQL type, e.g. "text" or "map(text,int)"
	 */
	public String getCqlType()
	{
		return cqlType;
	}

	/**
	 * @return the column's position among the table's key columns, or -1 for a column outside
	 *         the key
	 */
	public int getIndex()
	{
		return isKey ? index : -1;
	}

	public CassandraTable getTable()
	{
		return table;
	}

	/**
	 * Lets the codec read the type arguments of the column's type, once.
	 */
	public void prepare()
	{
		if (!prepared)
		{
			decoder.parse(cqlType, CassandraSchema.findType(cqlType, 0));
			prepared = true;
		}
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public ReferenceMetadata getParent()
	{
		return table;
	}
}

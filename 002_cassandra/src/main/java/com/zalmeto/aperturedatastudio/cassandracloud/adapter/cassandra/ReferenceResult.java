/*
 * Holds a reference-side query result that has no child readers and no values of its own, with
 * column names prefixed by the reference metadata's name and log text built from the metadata's
 * parent name.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ReferenceReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ResultReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

public class ReferenceResult extends ResultBase
implements ReferenceReader
{
	// ReferenceMetadata instance
	final ReferenceMetadata source;

	final boolean isSingleColumn;

	ReferenceResult(QueryBuilder query)
	{
		super(query, true);
		source = query.getSource()
				.getReferenceMetadata();
		int cc = getColumnNameCount();
		// True only when the query has neither column names nor groups.
		isSingleColumn = ((cc == 0) && (getGroupCount() == 0));
		for (int i = 0; i < cc; i++)
			// qualify column name with our metadata name
			columnNames[i] = source.getName()+"."+columnNames[i];
	}

	@Override
	public ResultReader getChild(int index)
	throws DriverException
	{
		// Any index throws, matching a child count of zero.
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int getChildCount()
	{
		return 0; // never has children
	}

	@Override
	public Object getValue(String columnName, DataType idType) throws DriverException
	{
		// Returns null for every column and type.
		return null;
	}


	/**
	 * 
	 * @return metadata used to create the result
	 */
	@Override
	public ReferenceMetadata getMetadata()
	{
		return source;
	}

	/**
	 * Writes the parent metadata's name and the qualified column names; the detail variant below
	 * writes current values in their place.
	 */
	final void appendReferenceLog(StringBuilder outBuffer)
	{
		outBuffer.append("(REFERENCE:");
		outBuffer.append(source.getParent().getName());
		appendColumns(outBuffer);
		outBuffer.append(")");
	}
	
	final void appendReferenceDetail(StringBuilder outBuffer)
	{
		outBuffer.append("(REFERENCE:");
		outBuffer.append(source.getParent().getName());
		appendValues(outBuffer);
		outBuffer.append(")");
	}
}

/*
 * A child node of a nested query, reached through a reverse relationship, whose columns and own
 * child references are built by the RightNowRow constructor. It has no row cursors and no fields
 * of its own. For logging, it wraps either its header or its current values in a REFERENCE group
 * named after the relationship's target.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowSource;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ReverseRelationship;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.NestedQuery;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.LogWriter;

public class RightNowReference extends RightNowRow implements RowSource
{
	private ReverseRelationship tableMetadata;

	final boolean isLeaf;

	RightNowReference(RightNowSession session, NestedQuery query)
	{
		super(session, query);

		this.tableMetadata = query.getBinding().getMetadata();

		int fieldCount = getRowCount();
		int childCount = getCapacity();
		// A reference is a leaf when it selects no columns and has no nested references of its
		// own.
		isLeaf = ((fieldCount == 0) && (childCount == 0));
	}

	public ResultCursor getRowCursor(int ordinal) throws SchemaException
	{
		throw new IndexOutOfBoundsException();
	}

	public int getFieldCount()
	{
		return 0;
	}

	public ReverseRelationship getMetadata()
	{
		return tableMetadata;
	}

	/**
	 * Writes the column names and labels, while writeReferenceRow below writes the parsed values
	 * in the same group layout.
	 */
	final void writeReference(LogWriter writer)
	{
		writer.startGroup("REFERENCE");
    	writer.addField("name", tableMetadata.getTarget().getName());

    	writeHeader(writer);

		writer.endGroup();
	}

	final void writeReferenceRow(LogWriter writer)
	{
		writer.startGroup("REFERENCE");
    	writer.addField("name", tableMetadata.getTarget().getName());

    	writeRow(writer);

		writer.endGroup();
	}


	public RightNowFieldMetadata[] getColumns()
	{
		return super.columns;
	}


}

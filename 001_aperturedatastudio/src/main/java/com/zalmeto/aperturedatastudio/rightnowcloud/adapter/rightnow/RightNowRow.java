/*
 * Abstract base for a row of a nested query. It holds the column metadata, the child references
 * and the current row's values. readValues walks a character buffer with a single running index:
 * each column's formatter consumes its segment, then each reference parses its own segment
 * recursively. Afterwards, attachment columns are replaced with decoded bytes fetched through the
 * session. writeHeader and writeRow render the same tree for logging, and readRowId reads the
 * first column as a Long ID.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.DataSource;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowSource;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.NestedQuery;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryNode;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowObjectMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.LogWriter;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class RightNowRow implements DataSource
{

	private static String revision = "$Revision$";


	protected final RightNowSession context;

	protected RightNowFieldMetadata[] columns;
	protected RightNowReference[] references;

	protected List<Object> values;

	protected MetaDataObject metadata;


	/**
	 * References start as an empty array, so every reference loop is a no-op for such a row.
	 * values stays null until readValues runs.
	 */
	protected RightNowRow(RightNowSession session, RightNowObjectMetadata entity, RightNowFieldMetadata[] children)
	{
		this.context = session;

		this.metadata = entity;
		this.columns = children;

		this.references = new RightNowReference[0];
	}

	protected RightNowRow(RightNowSession session, QueryNode query)
	{
		this.context = session;

		// A null query leaves metadata, columns and references null. getRowCount, getCapacity and
		// the write methods would then throw NullPointerException.
		if (query == null)
			return;

		this.metadata = query.getMetadata().getMetaDataObject();

		int size = query.getColumnCount();
		this.columns = new RightNowFieldMetadata[size];
		for (int i = 0; i < size; i++)
		{
			Column column = query.getColumn(i);
			// Each column's metadata must be a RightNowFieldMetadata, or this cast throws
			// ClassCastException.
			this.columns[i] = (RightNowFieldMetadata)column.getMetadata();
		}

		size = query.getChildCount();
		this.references = new RightNowReference[size];
		for (int i = 0; i < size; i++)
		{
			NestedQuery child = query.getChild(i);
			// Each RightNowReference constructor runs this constructor again on its nested query,
			// so the whole reference tree is built here.
			this.references[i] = new RightNowReference(session, child);
		}
	}

	public int getRowCount()
	{
		return columns.length;
	}


	public int getCapacity()
	{
		return references.length;
	}


	public RowSource getRowSource(int index) throws SchemaException
	{
		return references[index];
	}

	public MetaDataAttribute getColumnSet(int index)
	{
		return columns[index];
	}

	public MetaDataObject getSpan()
	{
		return metadata;
	}

	public Object getValue(int index) throws SchemaException
	{
		// Returns null for every index before any row is read, or after readValues received null
		// content.
		if (this.values == null)
			return null;

		return values.get(index);
	}


	/**
	 * Write a string representation of this object to a writer.
	 * Does not write 'this' object, just the one level of child columns.
	 *
	 * @param writer
	 */
	protected void writeHeader(final LogWriter writer)
	{
		for (int i = 0; i < columns.length; i++)
		{
			writer.writeText("|");
			writer.writeText(Integer.toString(i));
			writer.writeText("=");
			RightNowFieldMetadata metadata = columns[i];

			writer.writeText(metadata.getName());
			writer.writeText("(");
			writer.writeText(metadata.getLabel());
			writer.writeText(")");
		}

		for (int i = 0; i < references.length; i++)
		{
			references[i].writeReference(writer);
		}
	}


	/**
	 * Write a string representation of this object to a writer.
	 * This does not write 'this' object, just the one level of child columns.
	 *
	 * @param writer
	 */
	protected void writeRow(final LogWriter writer)
	{
		for (int i = 0; i < columns.length; i++)
		{
			writer.writeText("|");
			writer.writeText(Integer.toString(i));
			writer.writeText("=");
			// With no row read, each column prints <NULL>, but references are still written.
			if (values == null)
			{
				writer.writeText("<NULL>");
				continue;
			}

			RightNowFieldMetadata metadata = columns[i];
			Object value = values.get(i);
			metadata.getValueFormatter().writeNullableValue(writer, value);

		}

		for (int i = 0; i < references.length; i++)
		{
			RightNowReference reference = references[i];
			reference.writeReferenceRow(writer);
		}
	}

	/**
	 * Parses the values of this row and its references from the content.
	 *
	 * @return the number of characters consumed
	 */
	protected int readValues(char[] content, int begin, int end) throws SchemaException
	{
		int index = begin;
		if (content != null)
		{
		    int columnCount = this.columns.length;

		    if (values == null)
		        values = Arrays.asList(new Object[columnCount]);

		    for (int i = 0; i < columnCount; i++)
	        {
		       // Each formatter returns the number of characters it consumed, and the next column
		       // starts right after. For example, if column 0 consumes 5 characters from index 10,
		       // column 1 starts at 15.
		       int segmentLength = this.columns[i].getValueFormatter().parseRecords(this.context, this.columns[i], content, index, end, this.values, i);

		       index += segmentLength;

		    }

		    // read records from children
		    int childCount = this.references.length;
		    for (int i = 0; i < childCount; i++)
		    {
		        // References parse only after all of this row's columns, in reference order, and
		        // their consumed lengths keep advancing the same index.
		        int len = references[i].readValues(content, index, end);

		        index += len;
		    }

		    // Runs after all segments are parsed, because loading an attachment needs the ID
		    // columns' values to be filled.
		    resolveAttachments();

		}
		else
           values = null;

		 return index - begin;
	}


	protected Long readRowId(char[] content, int begin, int end)
	    throws SchemaException
	{
		Long id = null;

		if (content != null)
		{
		    // A one-slot holder is used because parseRecords writes its result into a list at a
		    // given position.
		    List holder = Arrays.asList(new Object[1]);

		    try
		    {
		    	// The first column must be the ID column; a parse failure here is rethrown as
		    	// error 40, carrying both the original error and an explanatory one.
		    	LongType.INSTANCE.parseRecords(this.context, this.columns[0], content, begin, end, holder, 0);
		    }
		    catch (SchemaException ex)
		    {
		        Object[] causes = new Object[2];
		        SchemaException cause = ErrorFactory.createError(40, "The first column in the result set of nested query MUST be an ID column.");
		        causes[0] = ex;
		        causes[1] = cause;
		        throw ErrorFactory.createErrorWithArgs(40, causes);
		    }

		    id = (Long)holder.get(0);
		}

	    return id;
	}

	// columns of data type 0 hold attachments, which are loaded separately
	protected void resolveAttachments() throws SchemaException
	{
		int len = this.columns.length;
		for (int col = 0; col < len; col++)
		{
			RightNowFieldMetadata metadata = this.columns[col];
			if (metadata.getDataType() == 0)
			{
				loadAttachment(col);

			}
		}

		int childCount = this.references.length;
		for (int i = 0; i < childCount; i++)
		{
			RightNowRow child = references[i];
			child.resolveAttachments();
		}

	}

	private final void loadAttachment(int col) throws SchemaException
	{
		RightNowObjectMetadata entityMetadata = (RightNowObjectMetadata)this.columns[col].getObjectMetadata();
		// Looks for a column named "ID" and one named after the primary object plus ".ID". For a
		// primary object X, that is "X.ID".
		String entityName = entityMetadata.getPrimaryObject();
		String idName = entityName + "." + "ID";

		int fileAttachmentIndex = -1;
		int objectIndex = -1;

		RightNowFieldMetadata metadata;
		for (int i = 0; i < this.columns.length; i++)
		{
			metadata = this.columns[i];
			if (metadata.getName().equals("ID"))
				objectIndex = i;
			else if (metadata.getName().equals(idName))
				fileAttachmentIndex = i;

			if ((objectIndex != -1) && (fileAttachmentIndex != -1))
				break;

		}

		try
		{
			// The check fails when either column is missing; the failure is logged at CONFIG and
			// rethrown unchanged.
			ErrorFactory.require((fileAttachmentIndex != -1) && (objectIndex != -1), "Unexpected error during readAttachment()");
		}
		catch (RuntimeException e)
		{
			Logger.getLogger("datadirect.cloud.adapter").log(Level.CONFIG, "Unexpected error during readAttachment():  objectIDFieldIndex and fileAttachmentIDFieldIndex were not set properly.  ", e);
			throw e;
		}

		// Both values must be Long; a null ID makes the longValue calls below throw
		// NullPointerException.
		Long fileAttachmentID = (Long)this.values.get(fileAttachmentIndex);
		Long objectID = (Long)this.values.get(objectIndex);

        char[] content = this.context.getAttachmentData(entityName, fileAttachmentID.longValue(), objectID.longValue());

        // The attachment's bytes replace the value of the attachment column.
        this.values.set(col, Base64BinaryType.decodeBase64(content, content.length));
	}

}

/*
 * Reads result rows from a ProtocolAdapter, decoding each column of the adapter's current frame
 * into values. next layers the query header's offset and limit over advanceRow, which first serves
 * rows buffered in column handles and otherwise commits to the next stream, asking the adapter for
 * a new batch of streams when the current one is used up. A top-level cursor owns one child cursor
 * per child query on the same adapter; children never move streams and just return false when
 * their rows run out. When no streams remain, begin is called and the cursor is marked exhausted.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ResultReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryParameter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.ValueListQuery;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;
import com.zalmeto.aperturedatastudio.cassandrautil.LogHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ResultCursor extends ResultBase
implements ResultReader
{
	private static String revision = "$Revision$";

	static final Object[] EMPTY_ROW = new Object[0];

	private Logger logger = null;
	private StringBuilder logBuffer;
	
	private boolean exhausted;
	/**
	 * Stream position in the current batch, -1 before the first; the batch is used up when
	 * rowIndex + 1 equals fetchIndex.
	 */
	private int rowIndex = -1;
	private int fetchIndex;
	/**
	 * Row count the last handle read reported; -1 means nothing is buffered and the frame must be
	 * read.
	 */
	private int pendingRows;
	private int rowPosition;
	private boolean lastRow;
	private boolean isChildReader;
	private QueryParameter query;
	private ProtocolAdapter source;
	private ResultCursor[] childReaders;
	public Converter converter;
	private QueryHeader header;
	/**
	 * Header row limit; 0 or less turns the limit off in next.
	 */
	private int headerCount;
	private int pendingCount;
	private int returnedCount = 0;	

	/**
	 * 
	 * @param parent
	 * @param source
	 * @param query
	 */
	public ResultCursor(CassandraSession parent, ProtocolAdapter source, QueryParameter query, boolean isChild)
	{
		super(query, false);
		this.isChildReader = isChild;
		this.query = query;
		this.source = source;
		this.converter = parent.connectionContext.converter;

		// Only a top-level cursor builds children, flagging the last one lastRow, a flag each
		// handle read receives.
		if (!isChildReader)
		{
			int count = query.getChildCount();
			if (count != 0)
			{
				childReaders = new ResultCursor[count];

				for(int i = 0; i < count; i++)
				{
					QueryParameter child = query.getChild(i);
					childReaders[i] = new ResultCursor(parent, this.source, child, true);
				}
				childReaders[(count-1)].lastRow = true;
			}
		}
		// The logger is kept only if FINER is on at construction; a null logger turns off all
		// later logging.
		if (parent.getLogger().isLoggable(Level.FINER))
		{
			this.logger = parent.getLogger();
			logBuffer = new StringBuilder();
		}
		if (logger != null && logger.isLoggable(Level.FINER) && !query.isInternal())
		{
			logState();
		}
		this.header = (QueryHeader) this.query.getHeader();
		if (this.header != null)
		{
			this.headerCount = header.getLimit();
			this.pendingCount = header.getOffset();
		}
		

	}

	/**
	 * Rewinds for a batch of fetchIndex streams; each child restarts at one stream, limited to its
	 * value list size, and lastRow goes to the last child, or to this cursor when it has none.
	 */
	public void reset(int fetchIndex, int limit)
			throws DriverException
	{
		rowIndex = -1; pendingRows = -1;
		returnedCount = 0;
		if (this.header != null)
			this.pendingCount = header.getOffset();
		this.rowPosition = 0;
		this.fetchIndex = fetchIndex;
		setRowLimit(limit);
		exhausted = false;
		if (!isChildReader)
		{
			int childCount = (null == childReaders) ? 0: childReaders.length;
			if (childCount != 0)
			{
				for (int i=0; i < childCount; i++)
				{
					ResultCursor rc = childReaders[i];
					ValueListQuery qc = (ValueListQuery) rc.query;
					rc.reset(1, qc.values.size());
				}
				childReaders[(childCount - 1)].lastRow = true;
			}
			else
				this.lastRow = true;
		}

	}

	private final void logState()
	{
 		logBuffer.setLength(0);
		appendResultLog(logBuffer);
		LogHelper.log(Level.FINER, logger, "reader", logBuffer.toString());
	}

	final void appendResultLog(StringBuilder outBuffer)
	{
		outBuffer.append("RESULT(");
		outBuffer.append(queryInfo.getName());
		outBuffer.append(":");
		appendColumns(outBuffer);
		outBuffer.append(")");
	}

	private final void logRead()
	{
 		logBuffer.setLength(0);
		logBuffer.append("READ(");
		logBuffer.append(queryInfo.getName());
		logBuffer.append(":");
		logBuffer.append(fetchIndex);
		appendValues(logBuffer);
		logBuffer.append(")");
		LogHelper.log(Level.FINER, logger, "reader", logBuffer.toString());
	}

	/**
	 * 
	 * @return true if all records have been read
	 */
	public boolean isDone()
	{
		return exhausted;
	}

	@Override
	public int getChildCount()
	{
		return (null == childReaders) ? 0 : childReaders.length;
	}

	@Override
	public ResultReader getChild(int index)
	throws DriverException
	{
		return childReaders[index];
	}
	

	/**
	 * Example with offset 2 and limit 3: the first call advances three rows and returns the third,
	 * the next two return one row each, and the fourth finds returnedCount equal to headerCount,
	 * calls begin and marks the cursor exhausted. If rows end while skipping, false comes back and
	 * the remaining skip stays in pendingCount.
	 */
	@Override
	public boolean next()
		throws DriverException
	{
		if (exhausted)
			return false;
		
		while (pendingCount > 0)
		{
			boolean isMore = advanceRow();
			if (!isMore)				
				return isMore;
		
			pendingCount--;
		}
		if (headerCount > 0)
		{
			if (returnedCount < headerCount)
			{
				boolean isMore = advanceRow();
				if (isMore)
					returnedCount++;				
				return isMore;
			}	
			else
			{
				source.begin();
				exhausted = true;

				return false;
			}
		}
		return advanceRow();
	}
	public boolean advanceRow() 
	    throws DriverException
	{
		// Buffered rows first: with pendingRows 3 and rowPosition 1, two more calls return true
		// before a new read is needed.
		if (-1 < pendingRows)
		{
			if (rowPosition++ < pendingRows)
				return true;
			if (isChildReader)
			{
				pendingRows = -1;
				return false;
			}		
		}
		
		// Only a top-level cursor moves streams; after the last of fetchIndex streams it asks for
		// a new batch, and a count of 0 ends the result.
		if (!isChildReader)
		{
			if (fetchIndex == (rowIndex + 1))
			{
				int fi = source.getStreamCount();
				if (fi == 0)
				{
					source.begin();
					exhausted = true;
					return false;
				}
				rowIndex = -1;
				fetchIndex = fi;
			}
			rowIndex++;
			source.commit();
		}

		boolean isIncomplete = true;
		while (isIncomplete)
		{
			isIncomplete = false;
			for (int i = 0; i < columnCount; i++)
			{
				CassandraColumn col = columns[i];
				int attr = col.kind;
				if (0 == attr)
				{
					if (col.groupSize > 0)
					{
					    // A new group starts at the first column or where the decoder differs from
					    // the previous column's.
					    boolean isGroup = (i == 0) || (columns[(i - 1)].decoder != col.decoder);		
						values[i] = col.decoder.decodeGroup(source.frame, col.groupSize, isGroup);					
					}
					else
						values[i] = col.decoder.decode(source.frame);
					continue;
				}

				if (32 == attr)
				{
					values[i] = col.decoder.decodeComposite(source.frame);
					continue;
				}
				ProtocolValue handle;
				// A kind-8 column followed by a kind-16 column shares one paged handle with it and
				// the loop skips the partner; handles stay in values, so later rows reuse them
				// instead of querying again.
				if (8 == attr)
				{
					handle = (ProtocolValue) values[i];
					
					if (((i + 1) < columnCount) && (16 == columns[(i + 1)].kind)) 
					{	
						if (null == handle)
						{
							attr |= 16;
							col.prepare();
							handle = source.queryPaged(converter, col, columns[(i + 1)]);						
						}
						values[i] = handle;
						values[(i + 1)] = handle;
						i++;
					}							
					else
					{
						if (null == handle)
						{
							handle = source.queryPaged(converter, col, null);
							values[i] = handle;
						}
					}
					
				}
				else if (16 == attr)
				{
					handle = (ProtocolValue) values[i];
					
					if (null == handle)
					{
						handle = source.queryPaged(converter, null, columns[i]);
						values[i] = handle;
					}
				}
				else if (2 == attr)
				{
					// Kind 2 pairs with a following kind-4 column the same way, through
					// queryWithFlag.
					handle = (ProtocolValue) values[i];
					boolean isPaged = ((i + 1) < columnCount) && (4 == columns[(i + 1)].kind);

					if (isPaged) 
					{	
						if (null == handle)
						{
							attr |= 4; 
							handle = source.queryWithFlag(converter, col, isPaged);						
						}
						
						values[i] = handle;
						values[(i + 1)] = handle;
						i++;
					}								
					else
					{
						if (null == handle)
						{
							handle = source.queryWithFlag(converter, col, isPaged);
							values[i] = handle;
						}
					}
				}				
				else
				{			
					handle = (ProtocolValue) values[i];

					if (null == handle)
					{
						handle = source.query(converter, col);
						values[i] = handle;
					}					
				}
				// The handle reports how many rows it now holds; the first is used at once, hence
				// rowPosition 1 below.
				pendingRows = handle.readFrom(source.frame.sourceNode, col, lastRow);

				if (pendingRows == 0) // nothing read; advance to the next frame
				{
					// A child stops here; a top-level cursor advances streams as above and sets
					// isIncomplete, so after this pass another pass over all columns follows.
					rowPosition = 0;
					if (isChildReader)
					{
						pendingRows = -1;
						return false;
					}
					isIncomplete = true;
					if (fetchIndex == (rowIndex + 1))
					{
						int fi = source.getStreamCount();
						if (fi == 0)
						{
							source.begin();
							exhausted = true;
							return false;
						}
						rowIndex = -1;
						fetchIndex = fi;
					}
					rowIndex++;
					source.commit();
				}
				else
					rowPosition = 1;
			}
		}
		if ((!(logger == null)) && (logger.isLoggable(Level.FINEST)))
			logRead();

		return true;
	}

	@Override
    public void close()
        throws DriverException
	{
        // An unfinished top-level cursor still calls begin on close, as reaching the end would;
        // children leave the adapter alone.
        if (!exhausted && !isChildReader)
        {
        	source.begin();
        }
    }
	@Override
    public boolean hasMoreResults()
        throws DriverException
	{
		return false;
	}
	
	@Override
	public long getUpdateCount()
	throws DriverException
{
return 0;
}

	@Override
	public Object getValue(String columnName, DataType idType) throws DriverException
	{
		return null;
	}

}

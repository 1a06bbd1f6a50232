package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.CsvTables;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.LogBuffer;
import com.zalmeto.aperturedatastudio.rightnowutil.LogUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The reader returned to DataStudio to read through the CSV data of a RightNow query.
 * 
 * The driver (parent) query is paged through: when the rows of the current response are used up,
 * a paging command is generated and run. The nested queries (represented by NestedQueryReader below)
 * are not paged; their values are read from the same rows as the parent.
 * 
 * A given row is selected if its primary key (the first value) differs from the last id seen.
 * Nested readers then read the following rows for as long as they carry that same id.
 */
public class QueryResultReader extends RightNowRow implements ResultCursor
{
    private static String revision = "$Revision$";
    private Logger logger = null;
	private LogBuffer logBuffer;
	private NestedQueryReader[] nestedReaders;
	private NestedQueryReader[] nestedParsers;
	private boolean exhausted;
	private boolean endOfData;
	private QueryTable query;
	
	// batch state used for paging this reader
	private RightNowBatchState queryOptions;
	
	// the CSV tables of the server's response
	private List<CsvTable> records = null;
	/**
	 * Stays -1 until setResponse loads a response.
	 */
	private int recordIndex = -1;
	private CsvTable currentRecord = null;
	private List<String> currentRows = null;
	
    private int pageSize;
    private int rowIndex = -1;
    /**
     * Shared with the nested readers, which overwrite it as they advance. It only grows, so its
     * length can exceed the current row.
     */
    private char[] buffer = new char[0];
    private int queryMoreCount;
    private int rowCount;
    /**
     * Character offset within a row where the parent's values end and the nested values begin. It
     * is set on every parent read.
     */
    private int nestedOffset;
    
	// These are used to track progress for Nested Query Reader in order to determine 
	// where the point at which prior rows have been read
	private Long lastId = Long.valueOf(-1L);
	
	
	/**
     * Standard constructor, not performance sensitive
     * @param session (RightNowSession) connection session to gain access to connection
     * @param query (QueryTable) contains the structured definition of the object's attributes and its nested queries
     * @param batchState (RightNowBatchState) state used for paging
     */
    public QueryResultReader(RightNowSession session, QueryTable query, RightNowBatchState batchState)
    {
        super(session, query);
        queryOptions = batchState;
        this.query = query;
        // Compared with the size of each page. A shorter page means there is no more data.
        pageSize = session.fetchSize;
        
        // The logger is kept only when FINER is enabled; every log call checks it for null.
        if (session.getLogger2().isLoggable(Level.FINER))
        {
            logger = session.getLogger2();
            logBuffer = new LogBuffer();
        }
        
        // Initialize nested queries against the proper row data
        final int totalChildren = query.childCount();
        nestedReaders = new NestedQueryReader[totalChildren];
        nestedParsers = new NestedQueryReader[totalChildren];
        for (int i = 0; i < totalChildren; i++)
        {
        	QueryTable childQuery = query.getChild2(i);
            // Nested readers are created in child order. Rows are parsed in that same order, so it
            // must match the order of their columns.
            nestedReaders[i] = new NestedQueryReader(session, childQuery);
            nestedParsers[i] = new NestedQueryReader(session, childQuery);
        }
        
        // If metadata (schema) is not known, print debug info
        if (((logger != null) && logger.isLoggable(Level.FINER)) && (!query.hasMetadata()))
        	logHeader();
    }
    
    /**
     * Used during Initialization to load in the first response buffer, 
     * note that this is just standard CSV parsing. 
     * @param responseTable (CsvTables)
     * @throws SchemaException
     */
    public void setResponse(CsvTables responseTable) throws SchemaException
    {
    	if (responseTable != null)
    	{
    		records = responseTable.getTables();
    		recordIndex = 0;
    		if (recordIndex >= records.size())
    			endOfData = true;
    		else
    		{
    			currentRecord = records.get(recordIndex);
    			currentRows = currentRecord.getRows();
    		}
    	}		
    	else
        {
            records = null;
        }

		rowIndex = -1;
		queryMoreCount = 0;
		rowCount = 0;
		nestedOffset = 0;
		// Clears the values of the parent and all nested readers before the first advance.
		readValues(null, 0, 0);

		// A null response is both exhausted and at end of data. An empty table list is only at end
		// of data.
		if (records == null)
		{
			endOfData = true;
			exhausted = true;
		}
		else
		{
			exhausted = false;
			if (records.size() == 0)
			{
				endOfData = true;
			}
			else
			{
				endOfData = false;
			}
		}
    }
    
    /**
     * Reads the values of a row from the buffer: first the parent's values, then those of
     * the nested readers
     * @param cbuf
     * @param offset
     * @param max
     * @return the number of characters read
     * @throws SchemaException
     */
    @Override
    protected int readValues(char[] cbuf, int offset, int max) throws SchemaException
    {
        // Returns the characters used by the parent plus every nested reader, each one reading on
        // from where the previous one stopped.
        int start = offset;
        
        // read generic row values
        offset += super.readValues(cbuf, offset, max);
        
        nestedOffset = offset;
        
        // Read nested query values in same batch
        if (cbuf == null)
        { 
            for (int i = 0; i < nestedReaders.length; i++)
            {
                nestedReaders[i].readValues(null, 0, 0);
            }
        }
        else
        {
            for (int i = 0; i < nestedReaders.length; i++)
            {
                offset += nestedReaders[i].readValues(cbuf, offset, max);
            }
        }
        return offset - start;
    }
    
    // print CSV header, for debugging
    private final void logHeader()
    {
        writeLogHeader(logBuffer);
        logger.logp(Level.FINER, logger.getName(), "logHeader", logBuffer.toString());
    }
    
    private final void writeLogHeader(LogBuffer logBuffer)
    {
        logBuffer.begin("RESULT");
        logBuffer.put("name", metadata.getName());
        writeHeader(logBuffer);
        for (int i = 0; i < nestedReaders.length; i++)
        {
            nestedReaders[i].writeLogNested(logBuffer);
        }
        logBuffer.end();
    }
    
    private final void logRow()
    {
        logBuffer.add("READ");
        logBuffer.put("name", metadata.getName());
        logBuffer.put("totalRows", rowCount);
        writeRow(logBuffer);
        logger.logp(Level.FINEST, logger.getName(), "logRow", logBuffer.toString());
    }
    
    private final void logQueryMore()
    {
        logBuffer.add("QUERYMORE");
        logBuffer.put("name", metadata.getName());
        logBuffer.put("queryMoreCount", queryMoreCount);
        logBuffer.put("pageSize", pageSize);
        logBuffer.put("rowOffset", rowCount);
        logger.logp(Level.FINE, logger.getName(), "logQueryMore", logBuffer.toString());
    }
    
    /**
     * Is the data exhausted from the last call to read data
     */
    public boolean isExhausted() 
    {
        return exhausted;
    }
    
    /**
     * Number of nested readers
     */
    public int getFieldCount()
    {
    	return nestedReaders.length;
    }

    /**
     * Get the cursor that reads nested rows for the passed index
     * @return	The ResultCursor for the nested query at the given index
     * @throws SchemaException
     * Indicates there is an error in the schema that prevents data from being fetched properly
     */
    public ResultCursor getRowCursor(int index) throws SchemaException
    {
    	// Valid indexes run from 0 to getFieldCount() - 1; others throw
    	// ArrayIndexOutOfBoundsException.
    	return nestedReaders[index];
    }
    
    /**
     * Marks this reader exhausted, clears its values and closes the nested readers.
     */
    public void close() throws SchemaException
    {
    	exhausted = true;
    	// Clears the values of the parent and every nested reader.
    	readValues(null, 0, 0);
        exhausted = true;
        if (nestedReaders != null)
        {
        	for (int i = 0; i < nestedReaders.length; i++)
        	{
        		nestedReaders[i].close();
        	}
        }
    }
    
    /**
     * Indicates if this object is null; always false here
     */
    public boolean isNull() throws SchemaException
    {
        return false;
    }
    
    /**
     * Returns 0.
     * This method is not implemented.
     * @return 0 always.
     */
    public long getSize() throws SchemaException
    {
        return 0;
    }

    /**
     * Called by DataStudio to advance to the next row. Rows are read from the current response; when it is
     * used up, the next page is requested. Rows repeating the id of the previous row are skipped, since
     * they belong to the nested readers, which are reset for the new row.
     * 
     * If the next page fails with a poor performance error, the page size is lowered and the request retried.
     */
    public boolean advance() throws SchemaException 
    {
        if (endOfData)
        {
            return false;
        }

        boolean found = false;
        do
        {
            rowIndex++;
            if (rowIndex >= currentRows.size())
            {
            	// With emulated min/max paging, data ends only once every pending item up to
            	// writeIndex has fetched its limit.
            	if (context.minMaxPagingEmulated)
            	{
                    // check of all items in query are at their limit
                    endOfData = true;
                    for (int ix = 0; ix < queryOptions.writeIndex; ix++)
                    {
                    	if (queryOptions.pendingItems[ix].fetched < queryOptions.pendingItems[ix].limit)
                    	{
                    		endOfData = false;
                    		break;
                    	}
                    }
                    if (endOfData)
                    {
                        readValues(null, 0, 0);
                        return false;
                    }
            	}
            	
            	if (!context.minMaxPagingEmulated)
            	{
            		// A page shorter than pageSize is the last one. With pageSize 1000, a page of
            		// 640 rows ends the data with no further request. A full page of exactly 1000
            		// rows still leads to another request.
            		if (currentRows.size() < pageSize)
            		{
            			// there is not enough data to provide full page, thus, we are at end of data
            			endOfData = true;
                        readValues(null, 0, 0);
                        return false;
            		}
            	}
            	queryMoreCount++;
            	if ((logger != null) && (logger.isLoggable(Level.FINE)))
                {
                    logQueryMore();
                }
            	String queryString = context.generatePagingCommand(query, queryOptions, pageSize, values, false);
            	CsvTables resultSet = null;
            	
            	try
            	{
            		resultSet = context.queryObjects(queryString);
            		if (context.minMaxPagingEmulated)
            		{
        				queryOptions.pendingItems[0].lastId = -1;
            		}
            	}
            	catch (SchemaException ex)
            	{
            		// Only a poor-performance error with a batch page size of 1 is retried; any
            		// other error propagates unchanged.
            		if (queryOptions.pageSize != 1)
            			throw ex;
					// unless there is a Performance_related error, this exception
					// is just re-thrown.
					if (!RightNowErrorFactory.isPoorPerformanceError(ex))
						throw ex;
					if (logger != null)
					{
						String msg = ex.getMessage();
						LogUtil.log(Level.FINE, logger, "RightNowCSVReader.read", "Server returned error: " + msg);
					}
					// lower size and retry
					if (queryOptions.isPartial)
					{
						// Each further failure cuts the size to about a third, and it never goes
						// below 1000. A page size of 4500 first gives about 1500, then 1000.
						queryOptions.status = (int) (queryOptions.status * (1.0 / 3.0));
					}
					else
					{
						queryOptions.isPartial = true;
						queryOptions.status = (int) (pageSize * (1.0 / 3.0));
					}
					if (queryOptions.status < 1000)
						queryOptions.status = 1000;
					
					if (logger != null)
					{
						logger.logp(Level.FINE, logger.getName(), "RightNowCSVReader.read",
								"Enable useMinIdMaxIdRangePaging emulation with smaller page size");
					}
					queryString = context.generatePagingCommand(query, queryOptions, pageSize, null, false);
					// A failure of this retry is not caught here and propagates to the caller.
					resultSet = context.queryObjects(queryString);
					if (context.minMaxPagingEmulated)
						queryOptions.pendingItems[0].lastId = -1;
            	}
            	if (resultSet == null)
        		{
        			records = null;
        			endOfData = true;
                    readValues(null, 0, 0);
                    return false;
        		}
        		records = resultSet.getTables();
        		recordIndex = 0;
        		if (recordIndex >= records.size())
        		{
        			endOfData = true;
                    readValues(null, 0, 0);
                    return false;
        		}
        		
        		currentRecord = records.get(recordIndex);
        		currentRows = currentRecord.getRows();
                // An empty page ends the data without emulation. With emulation the loop goes
                // round again, checking the pending limits and requesting another page.
                if (currentRows.size() == 0)
                {
                	if (!context.minMaxPagingEmulated)
                	{
		            	endOfData = true;
		                readValues(null, 0, 0);
		                return false;
                	}

                	continue;
                }
                // Starts at the first row of the new page.
                rowIndex = 0;
            }
            String currentRow = currentRows.get(rowIndex);
            int rowCharactersLength = currentRow.length();
            if (buffer.length < rowCharactersLength)
            {
            	buffer = new char[rowCharactersLength];
            }
            currentRow.getChars(0, rowCharactersLength, buffer, 0);
            readValues(buffer, 0, rowCharactersLength);
            // With nested readers, rows repeating the last id belong to the previous parent and
            // are skipped. The first value must be a Long. Without nested readers every row is a
            // record.
            if (nestedReaders.length > 0)
            {
                Long id = (Long)values.get(0);
                if (!lastId.equals(id))
                {
                    lastId = id;
                    found = true;
                }
            }
            else
            {
                found = true;
            }
        }
        while (!found);
        
        // Nested readers restart at the row just taken, so that row supplies their first values.
        for (int i = 0; i < nestedReaders.length; i++)
        {
            nestedReaders[i].reset();
        }
        rowCount++;
        
        if ((logger != null) && (logger.isLoggable(Level.FINEST)))
        {
            logRow();
        }
        return true;
    }

    /**
     * This object represents a nested query against the parent query, the rows are 
     * contained in the row returned from the parent. (vs the decomposed/complex query scenario)
     */
    class NestedQueryReader extends RightNowRow implements ResultCursor
    {
        // used during query to allow for read into values
        boolean exhausted;
        int nestedRowIndex;
        int nestedRowCount;
        
        protected NestedQueryReader(RightNowSession connection, QueryTable query)
        {
            super(connection, query);
        }

        final void reset() throws SchemaException
        {
            exhausted = false;
            // One before the parent's row, so the first advance reads the parent's own row.
            nestedRowIndex = rowIndex - 1;
            nestedRowCount = 0;
        }
        
		/**
		 * Called by DataStudio to advance to the next nested row. Reads on from the parent's current row
		 * for as long as the rows carry the parent's id.
		 */
        public boolean advance() throws SchemaException
        {
            if (exhausted)
            {
                return false;
            }
            
            nestedRowIndex++;
            // Nested rows never continue onto the next page; they end with the current one.
            if (nestedRowIndex >= currentRows.size())
    		{
    			exhausted = true;
    			return false;
    		}
            
            String currentRow = currentRows.get(nestedRowIndex);
            int rowCharactersLength = currentRow.length();
            if (buffer.length < rowCharactersLength)
            {
            	buffer = new char[rowCharactersLength];
            }
            currentRow.getChars(0, rowCharactersLength, buffer, 0);
        	// Only the id is read first, so a row of another parent is rejected before its values
        	// are parsed.
        	Long id = readRowId(buffer, 0, rowCharactersLength);
        	if (!lastId.equals(id))
    		{
        		// Indicates that we have no corresponding values for
        		// our parent.
    			exhausted = true;
    			return false;
    		}
            // Skips the columns of the earlier nested readers in this row.
            int offset = nestedOffset;
            for (int j = 0; nestedReaders[j] != this; j++)
            {
                offset += nestedParsers[j].readValues(buffer, offset, rowCharactersLength);
            }
            readValues(buffer, offset, rowCharactersLength);
            nestedRowCount++;
            
            if ((logger != null) && logger.isLoggable(Level.FINEST))
            {
                logNested();
            }
            return true;
        }
        
        final void writeLogNested(LogBuffer logBuffer)
        {
            logBuffer.begin("NESTED(");
            logBuffer.append(metadata.getName());
            logBuffer.append(":");
            writeHeader(logBuffer);
            logBuffer.append(")");
            logBuffer.end();
        }
        
        private final void logNested()
        {
            logBuffer.append("0");
            logBuffer.append("NESTEDREAD(");
            logBuffer.append(metadata.getName());
            logBuffer.append(":");
            logBuffer.append(String.valueOf(nestedRowCount));
            writeRow(logBuffer);
            logBuffer.append(")");
            logger.logp(Level.FINER, logger.getName(), "nested-reader", logBuffer.toString());
        }

        public void close() throws SchemaException
        {
        }
        
        public int getFieldCount()
        {
        	return 0;
        }
        
        public ResultCursor getRowCursor(int index) throws SchemaException
        {
        	return null;
        }
        
        public boolean isNull() throws SchemaException
        {
            return false;
        }
        
        /**
         * Returns 0.
         * This method is not implemented.
         * @return 0 always.
         */
        public long getSize() throws SchemaException
        {
            return 0;
        }
    }
}

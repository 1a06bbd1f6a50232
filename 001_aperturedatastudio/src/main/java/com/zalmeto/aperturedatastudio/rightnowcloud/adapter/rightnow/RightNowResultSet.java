/*
 * A result cursor that mirrors a QueryTable tree, with one instance per table node and children
 * built recursively at construction. advance only counts and optionally logs rows, and it throws
 * unless every child has first been closed. close marks this node and its whole subtree finished.
 * Logging is set up only if the session logger allows FINER when the cursor is created.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.QueryTable;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapResult;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.LogWriter;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RightNowResultSet extends RightNowRow implements ResultCursor
{
	private static String revision = "$Revision$";

	private final RightNowErrorFactory session;

    private Logger logger = null;
    private LogWriter logBuffer;

    private RightNowResultSet[] children;
    private boolean finished;
    private int rowCount;

    private boolean closed;


	public RightNowResultSet(RightNowSession session, QueryTable query,	RightNowBatchState state)
	{
		super(session, query);

		this.session = session.getErrorFactory();

        // logger and logBuffer are both set only here; if FINER was off at construction they stay
        // null, and every later logging check skips.
        if (session.getLogger2().isLoggable(Level.FINER))
        {
        	logger = session.getLogger2();

            logBuffer = new LogWriter();
        }

		int childCount = query.childCount();

		children = new RightNowResultSet[childCount];
		for (int i = 0; i < childCount; i++)
		{
			QueryTable child = query.getChild2(i);
			// Each child builds its own children in turn, so the whole cursor tree exists once the
			// root constructor returns. Children receive a null batch state.
			children[i] = new RightNowResultSet(session, child, null);
		}

        if ((logger != null) && logger.isLoggable(Level.FINER))
        {
        	// The header is logged once at construction, and only for a query whose hasMetadata()
        	// is false.
        	if (!query.hasMetadata())
        		logHeader();
        }

	}

	public void setResults(List<SoapResult> soapResults)
	{
	}

    private final void logHeader()
    {
    	RightNowResultSet.this.writeResult(logBuffer);

        logger.logp(Level.FINER, logger.getName(), "logHeader", logBuffer.toString());
    }

    /**
     * Writes a RESULT record for this node, then recurses so that each child's record follows in
     * child order.
     */
    final void writeResult(LogWriter writer)
    {
    	writer.startRecord("RESULT");
    	writer.addField("name", super.metadata.getName());

    	writeHeader(writer);

		for (int i = 0; i < children.length; i++)
		{
			RightNowResultSet child = children[i];

			child.writeResult(writer);
		}
    }

    private final void logRow()
    {
        logBuffer.startRecord("READ");
        logBuffer.addField("name", super.metadata.getName());
        // The count is taken after advance increments it, so the first row logs totalRows as 1.
        logBuffer.addField("totalRows", Integer.toString(rowCount));

        writeRow(logBuffer);

        logger.logp(Level.FINEST, logger.getName(), "logRow", logBuffer.toString());

    }


	public boolean isFinished()
	{
		return finished;
	}


	public int getFieldCount()
	{
		return children.length;
	}

	public boolean isNull() throws SchemaException
	{
		return false;
	}

	public long getSize() throws SchemaException
	{
		return 0;
	}

	public ResultCursor getRowCursor(int ordinal) throws SchemaException
	{
		return children[ordinal];
	}

	public boolean advance() throws SchemaException
	{
    	if (closed)
    		return false;

    	// A parent row can only advance after all its children are finished. For example, a parent
    	// with one unclosed child throws eofError on its first advance.
    	for (int i = 0; i < children.length; i++)
		{
			RightNowResultSet child = children[i];

			if (!child.isFinished())
			    throw session.eofError();
		}

		// rowCount feeds only the log output; it does not limit how many times advance returns
		// true.
		rowCount++;
        if ((logger != null) && (logger.isLoggable(Level.FINEST)))
        {
        	logRow();
        }

		return true;
	}

	public void close() throws SchemaException
	{
		// Setting finished first lets a parent's next advance pass its check for this node. The
		// children are then closed depth-first.
		this.finished = true;

    	if (this.children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				RightNowResultSet child = children[i];
				child.close();
			}
		}
	}


}

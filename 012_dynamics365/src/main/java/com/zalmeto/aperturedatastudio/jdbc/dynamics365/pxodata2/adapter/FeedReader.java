package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;

import java.net.URI;
import java.util.List;
import java.util.logging.Level;

/**
 * Row cursor over one or more buffered OData feeds. It follows server next links first, then
 * client-driven pages.
 */
public class FeedReader extends EntryReader implements Cell
{
	/**
	 * The OData feed
	 */
	private ODataFeed feed;

	/**
	 * The entries in 'feed'
	 */
	private List<ODataEntry> entries;

	/**
	 * Readers for the sub-queries of the query.
	 */
	private EmptyResultSet[] columnReaders;

	/**
	 * Index of the current entry in 'entries'.
	 */
	private int entryIndex = -1;
	
	private boolean isClosed;

	/**
	 * How many rows fetched from server
	 */
	private int rowsFetched;

	/**
	 * Number of additional pages fetched, and rows read from the current page
	 */
	private int pageCount;
	private int rowsInPage;

	private final int pageSize;

	/**
	 * Client-driven paging state, or null when client-driven paging is not used.
	 */
	private final ODataPagedUri paging;

	public FeedReader(SelectQuery query, ODataQueryAdapter owner, ODataPagedUri paging)
	{
		super(owner, query);

		this.paging = paging;
		this.pageSize = (paging == null) ? 0 : paging.getPageSize();

		// Setup a reader for each sub-query.
		int fieldCount = query.getSubQueryCount();

		columnReaders = new EmptyResultSet[fieldCount];

		for (int i = 0; i < fieldCount; ++i)
		{
			SelectQuery colQuery = query.getSubQuery(i);
			columnReaders[i] = new EmptyResultSet(colQuery, session);
		}
	}

	/**
	 * Must be called before next(). It resets the cursor to before the first entry.
	 */
	public void setFeed(ODataFeed feed)
	{
		this.feed = feed;

		entryIndex = -1;
		isClosed = false;
		setEntry(null);

		this.entries = feed.getEntries();
	}

	@Override
	public boolean next()
	{
		// The first call moves from -1 to 0.
		entryIndex++;

		// Repeats if we find ourselves with a fetched feed that has no entries. If that happens then
		// we read the following page or return false.
		while (entryIndex >= entries.size())
		{
			URI uri;
			String nextLink = this.feed.getFeedMetadata().getNextLink();

			// A server-supplied next link always takes precedence over client-driven paging.
			if (nextLink != null)
			{
				uri = URI.create(nextLink);
			}
			else if (pageSize > 0 && pageSize == rowsInPage)
			{
				// Deal with client-driven paging
				rowsInPage = 0;
				this.paging.advance();
				this.paging.fetchPage();

				uri = paging.getUri();
			}
			else
			{
				// Clearing the entry also clears the sub-query readers, so no stale row stays
				// visible.
				setEntry(null);
				return false;
			}

			this.feed = owner.fetchFeed(uri, entitySet);
			this.entries = this.feed.getEntries();
			pageCount++;

			this.entryIndex = 0;

			// An empty page ends reading unless it carries a next link. With a next link, the loop
			// fetches again.
			if (entries.isEmpty())
			{
				if (feed.getFeedMetadata().getNextLink() == null)
				{
					setEntry(null);
					return false;
				}
			}
		}

		setEntry(entries.get(entryIndex));

		rowsFetched++;
		// rowsInPage counts rows across the first page too, so the size check above also applies
		// to the initial page.
		rowsInPage++;

		return true;
	}

	@Override
	protected void setEntry(ODataEntry entry)
	{
		super.setEntry(entry);

		// Sub-query readers see every entry change, including null at end of data.
		for (int i = 0; i < columnReaders.length; ++i)
		{
			columnReaders[i].onEntry(entry);
		}
	}

	@Override
	public void close()
	{
		isClosed = true;

		// Log the reader statistics
		LogBuilder log = session.logBuilder;
		
		if (log.isLoggable(Level.CONFIG))
		{
			log.startLogMessage("Closing Reader:");
			log.addLogPair("rowsfFetched", rowsFetched);
			log.addLogPair("pageCount", pageCount);
			log.log(Level.CONFIG, "Reader.close");
		}

		// The counter is reset after being added, so a second close adds nothing more.
		session.addWebServiceFetchCount(rowsFetched);
		rowsFetched = 0;

		for (int i = 0; i < columnReaders.length; ++i)
		{
			columnReaders[i].close();
		}
	}

	@Override
	public boolean isBatched()
	{
		return false;
	}

	@Override
	public long getTotalCount()
	{
		return 0;
	}

	@Override
	public boolean isClosed()
	{
		return this.isClosed;
	}

	@Override
	public int getColumnCount()
	{
		return columnReaders.length;
	}

	@Override
	public Cell getColumnReader(int index)
	{
		return columnReaders[index];
	}
}

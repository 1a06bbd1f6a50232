package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.feed.ODataFeed;
import org.apache.olingo.odata2.client.api.uri.QueryOption;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ResultLimits;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.OrderByTerm;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.QueryExpression;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.ResultSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractQueryPushdown;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.TopSkipReader;

import java.io.InputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class ODataQueryAdapter extends AbstractQueryPushdown
{
	/**
	 * Flag indicating we need to retrieve an ODataFeed rather than streaming the response
	 */
	final boolean useFeed;

	/**
	 * If TOP has been pushed down, this is the row limit
	 */
	private int top;

	/**
	 * If SKIP has been pushed down, this is the offset
	 */
	private int skip;

	/**
	 * Picks between a buffered feed and a streamed reader. ReaderMode 2 forces the feed even for
	 * JSON, and non-JSON content always uses the feed.
	 */
	public ODataQueryAdapter(ODataSession context)
	{
		super(context);

		PropertyBag connectionProps = context.getOptions();

		boolean json = context.getOData2ContentType().equals("application/json");

		Integer readerMode = connectionProps.getIntegerOption("ReaderMode");

		// Configure whether we are reading a stream or a Feed
		if (json && readerMode != 2)
			this.useFeed = false;
		else
			this.useFeed = true;
	}

	@Override
	public Cell createReader(SelectQuery query)
	{
		// buildUri also records the pushed-down top and skip, so it must run before they are read
		// below.
		URIBuilder builder = buildUri(query);

		ODataMetadataSet entitySet = (ODataMetadataSet) query.getSource().getTableType();

		// Use client-driven paging when enabled and supported for the entity set.
		ODataPagedUri pagedUri = null;

		URI uri;

		// Client-driven paging starts only when page mode is on and the entity set supports it.
		// Otherwise pagedUri stays null and the readers see no client paging.
		if (pageMode && context.supportsClientDrivenPaging(entitySet))
		{
			pagedUri = new ODataPagedUri(builder, fetchSize);
			
			// Zero means no limit was pushed down, so the paged URI keeps its defaults.
			if (this.top != 0)
			{
				pagedUri.setRemaining(this.top);
			}

			if (this.skip != 0)
			{
				pagedUri.setOffset(this.skip);
			}

			// The first page must be fetched before getUri returns a usable address.
			pagedUri.fetchPage();
			uri = pagedUri.getUri();
		}
		else
		{
			uri = builder.build();
		}

		if (serverContext.isConfigLoggable())
		{
			serverContext.startLogMessage("Executing OData Query:");
			serverContext.addLogPair("uri", context.decodeUriForLog(uri));
			serverContext.log(Level.CONFIG, "Session.executeReader");
		}

		Cell cursor;

		if (this.useFeed)
		{
			ODataFeed feed = fetchFeed(uri, entitySet);

			FeedReader feedReader = new FeedReader(query, this, pagedUri);
			feedReader.setFeed(feed);

			cursor = feedReader;
		}
		else
		{
			InputStream stream = fetchStream(uri);

			ODataStreamedReader cell = new ODataStreamedReader(query, this, pagedUri);
			cell.openStream(stream);

			cursor = cell;
		}

		// If the source cannot handle TOP or SKIP, we need to add a wrapper reader to simulate this
		if (requiresTopSkipEmulation(query))
		{
			TopSkipReader topSkipCell = new TopSkipReader(query, this.context);
			topSkipCell.initialize(cursor);
			return topSkipCell;
		}

		return cursor;
	}

	@Override
	public String getNativeCommandText(SelectQuery query)
	{
		URIBuilder builder = buildUri(query);
		return context.decodeUriForLog(builder.build());
	}

	@Override
	public long countRows(TableMetadata table)
	{
		ODataMetadataSet entitySet = (ODataMetadataSet) table.getTableType();

		// -1 signals that the server cannot count this entity set.
		if (!entitySet.isCountable())
			return -1;

		URIBuilder builder = request.newUriBuilder(entitySet.getServiceUrl());
		builder.appendEntitySetSegment(entitySet.getName());
		builder.appendCountSegment();

		URI uri = builder.build();

		if (serverContext.isLoggable(Level.CONFIG))
		{
			serverContext.startLogMessage("Executing OData Query:");
			serverContext.addLogPair("uri", context.decodeUriForLog(uri));
			serverContext.log(Level.CONFIG, "Session.getTableRowCount");
		}

		String countText = null;

		// All requests lock on the shared request object, so callers on other threads never
		// overlap on it.
		synchronized (request)
		{
			countText = request.readResponseText(uri);
		}

		context.addWebServiceFetchCount(1);

		// The response body must be a plain decimal count. Any other text makes parseLong throw
		// NumberFormatException.
		return Long.parseLong(countText);
	}

	@Override
	public boolean canPushFullWhereFilter(SelectQuery query, QueryExpression filter)
	{
		return context.getOData2FilterBuilder().isFullyTranslated(filter);
	}

	/**
	 * Build a SELECT clause, or return null when no select clause is needed.
	 */
	private String buildSelect(ResultSet results)
	{
		// Used only as a first-item flag, so commas go between names and never lead.
		int fieldCount = 0;

		StringBuilder select = new StringBuilder();
		Set<String> parameters = new HashSet<>();
		Set<String> fieldNames = new HashSet<>();

		for (int i = 0; i < results.getColumnCount(); ++i)
		{
			PxoDataProperty field = (PxoDataProperty) results.getColumn(i).getProperty();
			String name = field.getDisplayName();

			// Parameter-value fields are never sent in the select list. They still count towards
			// the full-table check below.
			if (!field.isUseParameterValue())
			{
				// Skip field names that are already selected.
				if (fieldNames.contains(name))
					continue;

				if (fieldCount != 0)
				{
					select.append(',');
				}
				else
				{
					fieldCount = 1;
				}

				select.append(name);
				fieldNames.add(name);
			}
			else
			{
				parameters.add(name);
			}
		}

		// We don't need SELECT if the number of field from SelectQuery + Parameter Fields == to the
		// number of fields in the table.
		if (fieldNames.size() + parameters.size() == results.getSource().getTableType().getFieldCount())
			return null;

		// Else, we can't compose our SELECT clause if we actually reach beyond the maximum number of
		// columns permitted
		if (fieldNames.size() > context.maxSelectColumns())
			return null;

		String result = select.toString();

		// Some properties cannot be selected alone. If one is the only field, the first other
		// non-parameter field is added, so "a" becomes "a,b".
		if (fieldNames.size() == 1)
		{
			ODataMetadataSet metadata = (ODataMetadataSet) results.getSource().getTableType();

			// The lookup uses the select text, which is exactly one name at this point.
			PxoDataProperty selectedProperty = metadata.findProperty(result);

			if (selectedProperty != null && !selectedProperty.isSelectableSolo())
			{
				// Add one other non-parameter field to the select list
				for (int i = 0; i < metadata.getFieldCount(); ++i)
				{
					PxoDataProperty field = metadata.getField(i);

					if (field == selectedProperty || field.isUseParameterValue())
						continue;

					String name = field.getDisplayName();

					select.append(',');
					select.append(name);
					break;
				}

				result = select.toString();
			}
		}

		return result;
	}

	/**
	 * Build the URI that satisfies this query.
	 */
	URIBuilder buildUri(SelectQuery query)
	{
		ODataMetadataSet entitySet = (ODataMetadataSet) query.getSource().getTableType();

		QueryExpression filter = query.getFilter();

		URIBuilder builder = context.getOData2URIBuilderForTable(entitySet, filter);

		String select = buildSelect(query);
		if (select != null)
		{
			builder.addQueryOption(QueryOption.SELECT, select);
		}

		if (filter != null)
		{
			String filterText = context.getOData2FilterBuilder().generateExpression(filter);
			
			if(filterText != null)
				builder.filter(filterText);
		}
		
		// Add TOP and SKIP query options if we have them.
		ResultLimits limits = null;
		this.top = 0;
		this.skip = 0;
		
		// Top and skip are pushed only when the limits are ResultLimits and the context accepts
		// the operation. Otherwise they are left to emulation.
		if (query.getLimits() instanceof ResultLimits)
			limits = query.getLimits();

		if (limits != null && context.supportsTopSkipOperation(query))
		{
			if (query.hasLimit)
			{
				this.top = limits.getLimit();
				builder.top(this.top);
			}

			if (query.hasSkip)
			{
				this.skip = limits.getOffset();
				builder.skip(this.skip);
			}
		}

		// ORDER BY
		if (query.hasOrderBy)
		{
			// Terms use property names, not display names, and always state a direction, as in "a
			// asc, b desc".
			StringBuilder orderByExpression = new StringBuilder();
			boolean and = false;

			for (OrderByTerm term : query.getOrderBy())
			{
				if (and)
				{
					orderByExpression.append(", ");
				}

				orderByExpression.append(term.getColumn().getProperty().getName());

				if (term.isDescending())
					orderByExpression.append(" desc");
				else
					orderByExpression.append(" asc");

				and = true;
			}

			builder.orderBy(orderByExpression.toString());

			context.incrementWebServiceOrderByCount();
		}

		return builder;
	}

	public InputStream fetchStream(URI uri)
	{
		InputStream stream;

		synchronized (request)
		{
			stream = request.readStream(uri, context);
		}

		return stream;
	}

	/**
	 * Fetch the feed at the given URI.
	 */
	public ODataFeed fetchFeed(URI uri, ODataMetadataSet entitySet)
	{
		// Resolved before taking the lock, so only the fetch itself is serialized.
		EdmEntitySet edmEntitySet = entitySet.getEntitySet(context);

		ODataFeed feed;

		synchronized (request)
		{
			feed = request.getFeed(uri, context, edmEntitySet);
		}

		return feed;
	}
}

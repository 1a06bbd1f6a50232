package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ErrorHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;

/**
 * One page request sent to a service: the URL it goes to, the page whose rows it fills, and the
 * parsing of the response into rows. The REST layer (AbstractPhoenixSession.doREST) hands it the
 * response and the outcome through the default methods below.
 */
public interface Request extends TableDefinitions
{
	void setStatusCode(int code);

	/**
	 * The paging status of the response: a value the body named for the next page, or -1 when
	 * the response held fewer records than the page asked for (the last page), -3 when it held a
	 * full page.
	 */
	int getStatusCode();

	ResultResponse getResponseFormat();

	void setResponseFormat(ResultResponse response);

	UriBuilder getUriBuilder();

	/** The page this request fills. */
	Page getSource();

	void setErrorHandler(ErrorHandler h);

	ErrorHandler getErrorHandler();

	/** Reads the rows of the response; returns the number of rows collected. */
	int processResponse(AbstractPhoenixSession session, HttpResponse response) throws java.io.IOException;

	/** The cursor (the query's page request) this request belongs to. */
	ResultCursorBase getCursor();

	/** Hands over the response the REST layer received (or found in its cache). */
	default void setResponse(ResultResponse response)
	{
		setResponseFormat(response);
	}

	/** Parses the response once the REST layer accepted it. */
	default int parseResponse(AbstractPhoenixSession session, HttpResponse response) throws java.io.IOException
	{
		return processResponse(session, response);
	}

	/** Records the REST event of the successful exchange. */
	default void setRestEvent(ErrorHandler event)
	{
		setErrorHandler(event);
	}

	/** The URL the request is sent to. */
	default UriBuilder getRequestUrl()
	{
		return getUriBuilder();
	}

	/** The paging status of the response; see getStatusCode. */
	default int getRowCount()
	{
		return getStatusCode();
	}

	default Page getPage()
	{
		return getSource();
	}

	/** The rows the request asks for. */
	default Paging getRowWindow()
	{
		return getSource();
	}

	default ResultCursorBase getPageRequest()
	{
		return getCursor();
	}

	/** Tables defined for the request: its query's table (1), or none (0). */
	@Override
	default int getTableCount()
	{
		ResultCursorBase cursor = getCursor();
		return cursor == null || cursor.getMetaObject() == null ? 0 : 1;
	}

	default QueryBlock getQuery()
	{
		ResultCursorBase cursor = getCursor();
		return cursor == null ? null : cursor.getQuery();
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.HttpContent;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.RequestStatistics;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.PagedQuery;
import org.apache.http.HttpResponse;

import java.net.URI;
import java.util.List;

/**
 * The request for one page of a query and what its response gave.
 */
public interface QueryRequest {
	PageRequest getPageRequest();

	PagingState getPagingState();

	SessionContext getSession();

	HttpContent getResponse();

	/**
	 * Sets the content of the response; it must be set before handleResponse.
	 */
	void setResponse(HttpContent content);

	RequestStatistics getStatistics();

	void setStatistics(RequestStatistics statistics);

	int getStatus();

	void setStatus(int status);

	/**
	 * Parses the response into rows.
	 *
	 * @return the rows collected
	 */
	int handleResponse(ConnectionConfig config, HttpResponse response);

	List<String[]> getRows();

	/**
	 * @return the number of result elements the response held
	 */
	int getRowCount();

	/**
	 * @return true when the response said no more pages follow
	 */
	boolean isCancelled();

	default SessionContext getQuery() {
		return getSession();
	}

	default PagingState getPaging() {
		return getPagingState();
	}

	default PagedQuery getPagedQuery() {
		return (PagedQuery) getSession();
	}

	default URI getUri() {
		return getPageRequest().toUri();
	}
}

/*
 * Runs one step of a REST scan. It decides whether another request is due under the table's paging
 * mode, builds and sends the HTTP request with layered headers, and stores the response in the
 * scan state. execute always returns null; results travel through restScanState.setResponse, where
 * null data marks the end of the scan. If the result set offers no request, it answers with the
 * serialized metadata database instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ExecutionResult;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryExecutor;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.RestScanState;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ScanState;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PaginationConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.JsonEncoder;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner.HtmlConverter;

public class RestRequestExecutor extends QueryExecutor {

	public RestRequestExecutor(Request request) {
		super(request);
	}

	@Override
	public void beforeExecute(Request request) {

	}

	@Override
	public void afterExecute(Request request) {

	}

	@Override
	public ExecutionResult execute(Request request, ScanState scanState) {

		RestScanState restScanState = (RestScanState) scanState;

		RestResultSet set = (RestResultSet) restScanState.getResultSet();

		final int currentRequetId = restScanState.getRequestIndex();

		// Without paging (a table may have no paging settings) only the first request is sent.
		PaginationConfig paging = set.getRestTable().getPaging();
		if (currentRequetId > 0 && (paging == null || paging.getPagingMode() == PagingMode.NONE)) {

			restScanState.setResponse((ResultData) null, null);
			return null;
		}

		// Token paging stops once no next-page token is left.
		if (!restScanState.first() &&
				paging != null && paging.getPagingMode() == PagingMode.NEXT_PAGE &&
				set.getName() == null) {

			restScanState.setResponse((ResultData) null, null);
			return null;
		}

		RestRequest restRequest = set.getNextRequest(request, restScanState);

		JsonTable metaTable = set.getRestTable();

		if (restRequest == null) {

			// No request to send: answer with the serialized metadata as a single row.
			MetaDatabase database = (MetaDatabase) metaTable.getDatabase();
			database.updateDBObjects(database.getMetaDatabase().getConfiguration().dbObjects);
			byte[] data = database.serialize(request, ((PxRestSession) request).getScanSettings());
			ArrayNode array = StringUtils.MAPPER.createArrayNode();
			ObjectNode node = StringUtils.MAPPER.createObjectNode();
			array.add(node);
			// A single row with ID 1 whose CONTENT column holds the serialized metadata as text.
			node.put("ID", 1);

			node.put("CONTENT", new String(data, StringUtils.CHARSET));

			restScanState.setResponse(new ResultData(JsonEncoder.encode(array)), null);
		} else {

			// Header layers apply in order: default, then Accept and Content-Type only when they
			// are absent, then the request's own headers, then the table headers. setHeader
			// replaces a same-named header, so the table's headers win.
			HttpRequestBase req = restRequest.buildHttpRequest();
			req.setHeader(StringUtils.DEFAULT_HEADER);
			if (req.getHeaders("Accept").length == 0) {
				req.setHeader(StringUtils.ACCEPT_HEADER);
			}

			// Content-Type is added only for requests that carry a non-null entity and have none
			// set yet.
			if (req instanceof HttpEntityEnclosingRequestBase) {
				if (req.getHeaders("Content-Type").length == 0) {
					HttpEntity entity = ((HttpEntityEnclosingRequestBase) req).getEntity();
					if (entity != null) {
						req.setHeader(StringUtils.CONTENT_TYPE_HEADER);
					}
				}
			}

			restRequest.applyHeaders(req);

			NameValuePair[] headers = metaTable.getHeaders();
			if (headers != null) {
				for (NameValuePair pair : headers) {
					req.setHeader(pair.getName(), pair.getValue());
				}
			}

			ResponseHandler parseProcess = request.createParseResponse(restScanState, restRequest);
			// The HTTP request is stored on the scan state before sending, so it is available to
			// later steps.
			restScanState.setHttpRequest(req);

			// Each call is registered with the owner context's call governor before it is sent.
			request.getOwnerContext().getCallGovernor().registerCall();

			ManagedResource resp = ((PxRestSession) request).executeRequest(req, RequestType.SELECT, parseProcess, ResponseFormat.STREAM_JSON, "RestRequest");

			ResultData responseRd = resp.getData();
			// HTML responses are converted to result data; other formats keep the data as
			// returned.
			if (resp.getFormat() == ResponseFormat.HTML) {

				responseRd = new ResultData(new HtmlConverter().convert(resp));

			} else if (resp.getFormat() == ResponseFormat.CSV) {

			}

			// An empty response stores null data with the response headers, ending the rows.
			// Otherwise the parse result is stored before the response data.
			if (resp.isEmpty() || responseRd.getLength() == 0) {

				restScanState.setResponse((ResultData) null, resp.getAllHeaders());
			} else {

				restScanState.setParseResult(parseProcess.getResult());

				restScanState.setResponse(responseRd, resp.getAllHeaders());
			}
		}

		return null;
	}
}

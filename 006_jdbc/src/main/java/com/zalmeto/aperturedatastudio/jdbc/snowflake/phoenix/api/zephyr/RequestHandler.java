/*
 * Base class for request handlers of a REST-backed dialect. Most methods are hooks that do
 * nothing, or that give a fixed default answer, around HTTP requests, errors, batching and row
 * counts; subclasses override them. Each instance takes a unique id from a shared static counter.
 * The base URI comes from the dialect at construction; if that is null, resolveBaseUri fetches it
 * once from the session. executeQuery reports the table as missing by default, so a subclass must
 * override it to return rows. Insert and update bodies are built as JSON through ResponseMapper,
 * and result reading is delegated to a new PagedResultReader.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.RunStats;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.TableDefinitions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RequestBody;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

import java.net.URISyntaxException;
import java.util.ArrayList;

public abstract class RequestHandler {

	protected final ZephyrErrors errors;
	protected final ZephyrDialect source;
	protected final com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions props;
	/**
	 * Shared by all handlers and seeded once from IdGenerator. It is incremented while holding the
	 * monitor of the RequestHandler class.
	 */
	private static long idCounter = IdGenerator.nextLong();
	/**
	 * Assigned once in the constructor from idCounter, so no two handlers in the same JVM run
	 * share an id.
	 */
	private final long id;

	/**
	 * Null until getOrCreateCache first runs; that method creates it under this instance's
	 * monitor.
	 */
	protected VersionInfo metadataCache = null;
	protected String baseUri = null;
	/**
	 * Marks that the session lookup was tried, so resolveBaseUri never repeats it, even when it
	 * failed and left baseUri null.
	 */
	private boolean serviceNameFetched = false;


	public RequestHandler(ZephyrDialect source, ZephyrErrors errors, ConnectionOptions props) {
		this.errors = errors;
		this.source = source;
		this.props = props;
		// idCounter is static and shared by every handler, so the increment is guarded by the
		// class monitor; without the lock, two handlers built at the same time could read the same
		// value and get equal ids.
		synchronized (RequestHandler.class) {
			this.id = ++idCounter;
		}
		// Can be null here; resolveBaseUri then fills it from the session on first use.
		baseUri = this.source.getBaseUri();
	}

	public ZephyrDialect getSource() {
		return source;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * If the driver supplied no base URI, it is fetched once from the session.
	 */
	public void resolveBaseUri(AbstractPhoenixSession session) throws PhoenixException {
		// The flag is set before the lookup, so a failed lookup is not retried. That holds for a
		// URISyntaxException, which is swallowed, and for a PhoenixException, which propagates. In
		// both cases baseUri stays null.
		if (baseUri == null && !serviceNameFetched) {
			serviceNameFetched = true;
			try {
				baseUri = session.getAugmentedServiceName("", null).toASCIIString();
			}
			catch (URISyntaxException e) {
				// no-op
			}
		}
	}

	/**
	 * Delegates to resolveBaseUri, so it keeps the same one-attempt rule.
	 */
	public void ensureBaseUri(AbstractPhoenixSession session) throws PhoenixException {
		resolveBaseUri(session);
	}

	public void prepare(AbstractPhoenixSession session) throws PhoenixException {
	}

	/**
	 * Lazily creates the metadata cache of this handler.
	 */
	public VersionInfo getOrCreateCache(AbstractPhoenixSession session) throws PhoenixException {
		synchronized (this) {
			if (metadataCache == null)
				metadataCache = new VersionInfo(source);
		}
		return metadataCache;
	}

	/**
	 * Fills the catalog with the tables the service offers. This default adds nothing; handlers
	 * that can list the service's tables, or read them from the driver profile, override it.
	 */
	public void loadTables(AbstractPhoenixSession session, com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog catalog) throws PhoenixException {
	}

	/**
	 * Throws an unchecked RuntimeException rather than PhoenixException when the profile defines
	 * zero tables, naming the dialect's driver in the message.
	 */
	public void checkTableDefinitions(AbstractPhoenixSession session, TableDefinitions map) throws PhoenixException {
		if (map.getTableCount() == 0)
			throw new RuntimeException("Missing table definitions in profile for driver " + source.getDriver());
	}

	public void beforeHttpRequest(HttpRequestBase r, CommandType requestType) throws PhoenixException {
	}

	public void examineHttpResponse(CloseableHttpResponse r, CommandType requestType) {
	}

	public void onRequest(UriBuilder uri, RunStats runStats, PageRequest opts) throws PhoenixException {
	}

	public String getBaseUri() {
		return baseUri;
	}

	
	/**
	 * -1 is this base class's fixed answer: it gives no row-count estimate.
	 */
	public long estimateRowCount(AbstractPhoenixSession session, DbTableMeta table) {
		return -1;
	}

	/**
	 * Returns false by default, so no query node is batched unless a subclass allows it.
	 */
	public boolean canBatch(AbstractPhoenixSession session, QueryBlock model, QueryNode node) {
		return false;
	}

	public boolean canBatchAll(AbstractPhoenixSession session, QueryBlock model, QueryNode[] node) {
		return false;
	}

	/**
	 * Called on an error; does nothing by default.
	 */
	public void onError(String msg, Exception ex, long time) throws PhoenixException {
	}

	/**
	 * The errors parameter shadows the errors field, so the error comes from the factory the
	 * caller passes in. It names the table from the request's query metadata.
	 */
	public ArrayList<String[]> executeQuery(AbstractPhoenixSession session, PageRequest request, ZephyrErrors errors, RunStats stats)
			throws PhoenixException {
		throw errors.noSuchTableError(request.getQueryMeta().getName());
	}

	public void onBegin(AbstractPhoenixSession session, Request requestStats) throws PhoenixException {
	}

	public void onFailure(AbstractPhoenixSession session, Request requestStats, Throwable ex)
			throws PhoenixException {
	}

	public final ConnectionOptions getProps() {
		return props;
	}

	/**
	 * Reads the error body through the RestAction, then hands the request, the response and that
	 * body to createHttpError. The type, uriPath and useIdentity arguments are not read here.
	 */
	public PhoenixException buildHttpError(CommandType type, RestAction method, ResultResponse hr,
			HttpRequestBase request, String uriPath, boolean useIdentity) {
		String content = method.getErrorContent(hr);
		return errors.createHttpError(request, hr, content);
	}

	/**
	 * The table argument is not read; the body is a JSON object built from the columns and values,
	 * tagged INSERT.
	 */
	protected RequestBody insertRow(CloudConnection session, MetaObject table, Column[] values, int prep, Object[] vals) {
		return buildJsonRequest(session, values, prep, vals, CommandType.INSERT);
	}

	/**
	 * Same as insertRow, but the command type passed to ResponseMapper is UPDATE.
	 */
	protected RequestBody updateRow(CloudConnection session, MetaObject table, Column[] values, int prep, Object[] vals) {
		return buildJsonRequest(session, values, prep, vals, CommandType.UPDATE);
	}

	protected RequestBody insertBatch(CloudConnection session, Table table, Column[] values, int prep, Object[] vals) {
		return null;
	}

	/**
	 * ResponseMapper.fillJsonObject writes the columns into data, and its return value becomes the
	 * body's JSON flag. The content string is taken from data only after that fill, so the two
	 * steps must stay in this order or the body would be an empty object.
	 */
	protected RequestBody buildJsonRequest(CloudConnection session, Column[] cols, int prep, Object[] vals,
			CommandType type) {
		ObjectNode data = StringUtils.objectMapper.createObjectNode();
		RequestBody rb = new RequestBody();
		rb.setJson(ResponseMapper.fillJsonObject(data, session, cols, prep, vals, type));
		rb.setContent(data.toString());
		return rb;
	}

	/**
	 * The body is not JSON: its flag is set to false and its entity comes from
	 * ResponseMapper.buildMultipartBody, with no content string set.
	 */
	protected RequestBody buildEntityRequest(CloudConnection session, Column[] cols, int prep, Object[] vals,
			CommandType type) {
		RequestBody rb = new RequestBody();
		rb.setJson(false);
		rb.setEntity(ResponseMapper.buildMultipartBody(session, cols, prep, vals, type));
		return rb;
	}

	/**
	 * Each call builds a new PagedResultReader over the connection, the plan and the page request.
	 */
	public PagedResultReader createResult(CloudConnection connection, QueryBlock plan, PageRequest req) {
		return new PagedResultReader(connection, plan, req);
	}
}

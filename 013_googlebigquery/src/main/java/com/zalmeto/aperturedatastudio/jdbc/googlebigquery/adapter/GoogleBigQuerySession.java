package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.adapter;

import com.google.cloud.bigquery.storage.v1.BigQueryReadClient;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PathResolver;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.Validator;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.ErrorLog;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ParameterPathResolver;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.RequestContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrRequestContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A connection's session: its options, metadata, the REST request context and the shared
 * Storage API read client. Options read here: RestURL (base of REST requests, by default the
 * service's v2 root), ValueLimit (default 1000), DefaultQueryOptions ("table.column=value,...").
 */
public class GoogleBigQuerySession implements RequestContext {
	private final ConnectionProperties options;
	private final MetaMap metaMap;
	private final LogBuilder logBuilder = new LogBuilder(GoogleBigQuerySession.class.getName());
	private final ErrorFactory errors = new ErrorFactory();
	private final ErrorLog errorLog = new ErrorLog();
	private final Validator validator = new Validator();
	private BigQueryReadClient storageApiClient;
	private boolean storageApiApplicable = true;

	public GoogleBigQuerySession(ConnectionProperties options, MetaMap metaMap) {
		this.options = options;
		this.metaMap = metaMap;
	}

	@Override
	public ConnectionProperties getOptions() {
		return options;
	}

	@Override
	public ConnectionProperties getConfigOptions() {
		return options;
	}

	@Override
	public MetaMap getMetaMap() {
		return metaMap;
	}

	@Override
	public LogBuilder getLogBuilder() {
		return logBuilder;
	}

	@Override
	public Object getPassthruStatement(String sql) {
		return new GoogleBigQueryStatement(sql);
	}

	@Override
	public ErrorFactory getError() {
		return errors;
	}

	@Override
	public ErrorFactory getExceptions() {
		return errors;
	}

	@Override
	public ErrorLog getErrorLog() {
		return errorLog;
	}

	@Override
	public Validator getValidator() {
		return validator;
	}

	@Override
	public RequestContext getSession() {
		return this;
	}

	@Override
	public PathResolver getPathSelector() {
		return new ParameterPathResolver();
	}

	@Override
	public Map<String, String> getDefaultQueryOptions() {
		String text = options.getString("DefaultQueryOptions");
		if (text.isEmpty()) {
			return null;
		}
		Map<String, String> map = new LinkedHashMap<>();
		for (String pair : text.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return map;
	}

	@Override
	public int getValueLimit() {
		int limit = options.getInteger("ValueLimit");
		return limit > 0 ? limit : 1000;
	}

	@Override
	public ZephyrRequestContext getRequestContext() {
		String root = options.getString("RestURL");
		return new ZephyrRequestContext(root.isEmpty() ? "https://bigquery.googleapis.com/bigquery/v2/" : root, null);
	}

	public BigQueryReadClient getStorageApiClient() {
		return storageApiClient;
	}

	public void setStorageApiClient(BigQueryReadClient client) {
		this.storageApiClient = client;
	}

	/**
	 * @return false once the Storage API was found unusable here, so results are read over REST
	 */
	public boolean isStorageApiApplicable() {
		return storageApiApplicable;
	}

	public void setStorageApiApplicable(boolean applicable) {
		this.storageApiApplicable = applicable;
	}

	/**
	 * Closes the Storage API client, if one was made.
	 */
	public void close() {
		if (storageApiClient != null) {
			storageApiClient.close();
			storageApiClient = null;
		}
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props.ConnectionProperties;

import java.util.Map;

/**
 * What a connection offers the parts that work for it: options, metadata, logging, errors.
 */
public interface ConnectionConfig {
	/** The connection options as given. */
	ConnectionProperties getOptions();

	/** The options that configure the driver itself. */
	ConnectionProperties getConfigOptions();

	MetaMap getMetaMap();

	LogBuilder getLogBuilder();

	/**
	 * @return a new pass-through statement for the SQL text
	 */
	Object getPassthruStatement(String sql);

	ErrorFactory getError();

	/**
	 * @return the resolver that picks the request path of a table for a query
	 */
	PathResolver getPathSelector();

	/**
	 * @return values for mandatory request parameters by column key ("table.column"), or null
	 */
	Map<String, String> getDefaultQueryOptions();
}

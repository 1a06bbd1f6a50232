package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrPath;

import java.util.Map;

/**
 * Picks the request path of a table for a query. The filter expressions it uses are visited,
 * so they are known to be handled by the path.
 */
public abstract class PathResolver extends QueryVisitor {

	/**
	 * @param values receives the raw values bound from the filter, by column
	 * @param params values for placeholders not bound from the filter
	 * @return the usable paths, or null when none is usable
	 */
	protected abstract ZephyrPath[] resolvePaths(ConnectionConfig config, QueryRequest queryRequest,
			Map<ColumnMeta, Object> values, ZephyrPath[] paths, Map<String, String> params);

	protected boolean isEmptyValue(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @param required whether having no usable path is an error
	 * @return the first usable path, or null when there is none and none is required
	 */
	public ZephyrPath selectPath(ConnectionConfig config, QueryRequest queryRequest, Map<ColumnMeta, Object> values,
			ZephyrPath[] paths, boolean required) {
		ZephyrPath[] resolved = resolvePaths(config, queryRequest, values, paths, config.getDefaultQueryOptions());
		if (resolved == null || resolved.length == 0) {
			if (required) {
				throw config.getError().createPathError(queryRequest.getTableMeta(), paths);
			}
			return null;
		}
		return resolved[0];
	}
}

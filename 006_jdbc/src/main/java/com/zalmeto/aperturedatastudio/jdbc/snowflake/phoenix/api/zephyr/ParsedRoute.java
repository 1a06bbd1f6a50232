/*
 * Holds what RouteTemplate.parse reads from one route string: the method, the path, the optional
 * suffix, the identity flag, and the placeholder names, which can be null or a set depending on
 * how parsing ran.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState;

import java.util.Set;

public class ParsedRoute {

	public ExecutionState method;
	public String uriPath;
	public String suffix;
	public boolean identity;
	public Set<String> placeholders;

	ParsedRoute(ExecutionState method, String uriPath, String suffix, Set<String> placeholders, boolean useIdentity) {
		this.method = method;
		this.uriPath = uriPath;
		this.suffix = suffix;
		this.placeholders = placeholders;
		this.identity = useIdentity;
	}

}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;

/**
 * What a "$call" writer may use: sending HTTP requests through the session, resolving connection
 * properties into values, and the session's log.
 */
public interface ExecutionContext
{
	HttpResponse2 sendRequest(HttpRequestBase request);

	String resolveProperty(String propertyName);

	void log(Level level, String message);

	boolean isLoggable(Level level);
}

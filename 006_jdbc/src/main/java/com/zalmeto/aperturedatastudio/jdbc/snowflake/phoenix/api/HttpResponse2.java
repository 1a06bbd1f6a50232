package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.ProtocolVersion;

/**
 * The response a "$call" writer receives for a request: status line and the body read as JSON.
 */
public interface HttpResponse2
{
	ProtocolVersion getProtocolVersion();

	int getStatusCode();

	String getReasonPhrase();

	JsonNode getJsonNode();
}

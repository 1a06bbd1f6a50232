package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.Header;

/**
 * A response read completely, with its JSON body (null when the body is not JSON).
 */
public class RestLoaderSupport extends ManagedResource
{
    public RestLoaderSupport(int statusCode, String reasonPhrase, ResponseFormat format, byte[] body, Header[] headers, JsonNode json)
    {
        super(statusCode, reasonPhrase, format, body, headers, json);
    }

    public JsonNode getJson()
    {
        return getDocument();
    }
}

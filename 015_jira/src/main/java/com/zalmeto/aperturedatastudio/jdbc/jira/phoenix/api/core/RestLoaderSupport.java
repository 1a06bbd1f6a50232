package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A response read completely, with its JSON body (null when the body is not JSON).
 */
public class RestLoaderSupport extends ManagedResource
{
    public RestLoaderSupport(int statusCode, String reasonPhrase, ResponseFormat format, JsonNode json)
    {
        super(statusCode, reasonPhrase, format, null, json);
    }

    public JsonNode getJson()
    {
        return getDocument();
    }
}

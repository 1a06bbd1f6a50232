package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An HTTP response whose JSON body has been read.
 */
public class ApiResponse
{
    private final int status;
    private final JsonNode body;

    public ApiResponse(int status, JsonNode body)
    {
        this.status = status;
        this.body = body;
    }

    public int getStatus()
    {
        return status;
    }

    public JsonNode getBody()
    {
        return body;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

/** Writes JSON documents as compact UTF-8 bytes. */
public final class JsonEncoder
{
    private JsonEncoder()
    {
    }

    public static byte[] encode(JsonNode node)
    {
        try
        {
            return StringUtils.MAPPER.writeValueAsBytes(node);
        }
        catch (JsonProcessingException e)
        {
            throw ApiException.create(e, "JSON encoding");
        }
    }
}

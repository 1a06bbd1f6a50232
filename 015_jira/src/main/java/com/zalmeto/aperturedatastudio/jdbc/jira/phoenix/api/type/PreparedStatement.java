package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;

/**
 * Request bodies as bytes.
 */
public final class PreparedStatement
{
    private PreparedStatement()
    {
    }

    /** The node as JSON text in UTF-8. */
    public static byte[] serialize(ObjectNode node)
    {
        try
        {
            return StringUtils.MAPPER.writeValueAsBytes(node);
        }
        catch (JsonProcessingException e)
        {
            throw ApiException.wrap(e);
        }
    }
}

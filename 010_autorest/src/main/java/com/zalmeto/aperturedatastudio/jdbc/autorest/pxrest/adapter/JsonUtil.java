package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Null-safe reads of configuration objects.
 */
final class JsonUtil
{
    private JsonUtil()
    {
    }

    static JsonNode getNode(JsonNode node, String key)
    {
        return node == null ? null : node.get(key);
    }

    /**
     * The text of a scalar field; null for a missing, null or container value.
     */
    static String getString(JsonNode node, String key)
    {
        JsonNode v = getNode(node, key);
        return v == null || v.isNull() || v.isContainerNode() ? null : v.asText();
    }

    static Integer getInteger(JsonNode node, String key)
    {
        JsonNode v = getNode(node, key);
        if (v == null || v.isNull() || v.isContainerNode())
        {
            return null;
        }
        if (v.isNumber())
        {
            return v.intValue();
        }
        try
        {
            return Integer.valueOf(v.asText().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * A matching rule for HTTP response content, and the action that results when it matches. With no
 * value every content matches; a byte[] value matches content containing those bytes; a String
 * value matches when the JSON node at the dotted path holds that text.
 */
public class ActionRule
{
    private final String path;
    private final Object value;
    public final ErrorAction action;
    public final String message;

    public ActionRule(String path, Object value, ErrorAction action, String message)
    {
        this.path = path;
        this.value = value;
        this.action = action;
        this.message = message;
    }

    public boolean matches(byte[] content)
    {
        if (value == null)
        {
            return true;
        }
        if (value instanceof byte[])
        {
            byte[] v = (byte[]) value;
            outer:
            for (int i = 0; i + v.length <= content.length; i++)
            {
                for (int j = 0; j < v.length; j++)
                {
                    if (content[i + j] != v[j])
                    {
                        continue outer;
                    }
                }
                return true;
            }
            return false;
        }
        try
        {
            JsonNode node = CoreUtils.OBJECT_MAPPER.readTree(content);
            for (String name : path.split("\\."))
            {
                node = node == null ? null : node.get(name);
            }
            return node != null && value.equals(node.asText());
        }
        catch (IOException e)
        {
            return false;
        }
    }
}

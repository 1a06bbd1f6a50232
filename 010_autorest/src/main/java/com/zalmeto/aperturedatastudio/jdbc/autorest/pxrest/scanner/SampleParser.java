package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core.ResponseContent;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a JSON response (or a CSV or XML one, as its tree) into the statistics of a ScanNode tree: each object records its keys and
 * merges each value into the child of that key, each array records its size and feeds every
 * element into one element node, and scalars are classified as quoted or unquoted text.
 */
class SampleParser
{
    ScanNode parse(ResponseContent content, ScanNode start) throws IOException
    {
        JsonNode root = content.readTree();
        if (root != null)
        {
            scan(root, start);
        }
        return start;
    }

    private void scan(JsonNode value, ScanNode node)
    {
        if (value.isObject())
        {
            node.recordObject();
            Iterator<Map.Entry<String, JsonNode>> it = value.fields();
            while (it.hasNext())
            {
                Map.Entry<String, JsonNode> field = it.next();
                node.addKey(field.getKey());
                ScanNode entry = new ScanNode(field.getKey(), node);
                scan(field.getValue(), entry);
                node.mergeMapEntry(field.getKey(), entry);
            }
        }
        else if (value.isArray())
        {
            node.recordArray(value.size());
            for (JsonNode item : value)
            {
                scan(item, node.getArrayElement(true));
            }
        }
        else if (value.isNull())
        {
            node.recordNull();
        }
        else if (value.isBoolean())
        {
            node.recordBoolean();
        }
        else if (value.isTextual())
        {
            node.classifyQuoted(value.textValue());
        }
        else
        {
            node.classifyUnquoted(value.asText());
        }
    }
}

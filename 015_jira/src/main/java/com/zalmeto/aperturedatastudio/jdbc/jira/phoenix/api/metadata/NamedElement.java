package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A named element of the metadata model that is read from and written to the JSON model.
 */
public abstract class NamedElement
{
    protected String name;

    public String getName()
    {
        return name;
    }

    /** Reads the element's settings from its JSON node. */
    public abstract void readJson(JsonNode node);

    /** Adds the element to the JSON object of its parent. */
    public abstract void appendJson(ObjectNode parent);

    public void load(JsonNode node)
    {
        readJson(node);
    }

    public void writeJson(ObjectNode parent)
    {
        appendJson(parent);
    }
}

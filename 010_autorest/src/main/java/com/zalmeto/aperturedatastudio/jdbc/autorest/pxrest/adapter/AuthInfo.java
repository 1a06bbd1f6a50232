package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A configured custom login: its type and the requests ("steps") it is made of.
 */
public class AuthInfo
{
    private String type;
    private JsonNode[] steps;

    public String getType()
    {
        return type;
    }

    void setType(String type)
    {
        this.type = type;
    }

    public JsonNode[] getSteps()
    {
        return steps;
    }

    public void setSteps(JsonNode[] steps)
    {
        this.steps = steps;
    }
}

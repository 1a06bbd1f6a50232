package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A connection option a configuration declares in "#options", e.g. "PageSize": {"default": "100",
 * "description": "rows per page"}; a plain value is its default.
 */
public class UIOption
{
    private final String name;
    private String defaultValue;
    private String description;

    public UIOption(String name)
    {
        this.name = name;
    }

    public void parse(JsonNode value)
    {
        if (value.isObject())
        {
            defaultValue = JsonUtil.getString(value, "default");
            description = JsonUtil.getString(value, "description");
        }
        else if (!value.isNull())
        {
            defaultValue = value.asText();
        }
    }

    public String getName()
    {
        return name;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public String getDescription()
    {
        return description;
    }
}

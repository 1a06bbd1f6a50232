package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import java.util.Map;
import java.util.TreeMap;

/**
 * Connection properties set by a loaded configuration (its "#options"), by name in any case.
 */
public class JsonHelper
{
    private final Map<String, Object> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public JsonHelper(Map<String, ?> properties)
    {
        this.properties.putAll(properties);
    }

    /** The value the configuration sets for name, null when it sets none. */
    public Object getConnectionProperty(String name)
    {
        return properties.get(name);
    }
}

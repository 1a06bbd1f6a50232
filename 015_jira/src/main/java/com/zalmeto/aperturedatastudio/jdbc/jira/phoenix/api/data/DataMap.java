package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

/** Name/value pairs whose names are data (a JSON object read as a map). */
public class DataMap extends DataElement
{
    private final Map<String, DataElement> entries = new LinkedHashMap<>();

    public DataMap(String name)
    {
        super(name);
    }

    @Override
    public DataType getDataType()
    {
        return DataType.Map;
    }

    public void put(String key, DataElement value)
    {
        entries.put(key, value);
    }

    public DataElement get(String key)
    {
        return entries.get(key);
    }

    public int size()
    {
        return entries.size();
    }

    @Override
    public void appendJson(StringBuilder sb)
    {
        appendObject(sb, entries);
    }
}

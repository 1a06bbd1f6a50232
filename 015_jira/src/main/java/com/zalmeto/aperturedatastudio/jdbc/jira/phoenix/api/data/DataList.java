package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.ArrayList;
import java.util.List;

/** A list of values (a JSON array); its elements may be null. */
public class DataList extends DataElement implements ArrayElement
{
    private final List<DataElement> elements = new ArrayList<>();

    public DataList(String name)
    {
        super(name);
    }

    @Override
    public DataType getDataType()
    {
        return DataType.List;
    }

    public void add(DataElement element)
    {
        elements.add(element);
    }

    @Override
    public int size()
    {
        return elements.size();
    }

    public DataElement elementAt(int index)
    {
        return elements.get(index);
    }

    @Override
    public DataElement get(int index)
    {
        return elements.get(index);
    }

    public void removeAt(int index)
    {
        elements.remove(index);
    }

    @Override
    public void appendJson(StringBuilder sb)
    {
        sb.append('[');
        for (int i = 0; i < elements.size(); i++)
        {
            if (i > 0)
                sb.append(',');
            if (elements.get(i) == null)
                sb.append("null");
            else
                elements.get(i).appendJson(sb);
        }
        sb.append(']');
    }
}

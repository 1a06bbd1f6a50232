package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.LinkedHashMap;
import java.util.Map;

/** An object (a JSON object): named values in document order. */
public class DataObject extends DataElement implements DataRow, ObjectElement
{
    private final Map<String, DataElement> fields = new LinkedHashMap<>();

    public DataObject(String name)
    {
        super(name);
    }

    @Override
    public DataType getDataType()
    {
        return DataType.UDT;
    }

    /** Adds a field; a null element (a JSON null) adds nothing. */
    public void addField(DataElement field)
    {
        if (field != null)
            fields.put(field.getName(), field);
    }

    public DataElement getField(String name)
    {
        return fields.get(name);
    }

    @Override
    public DataElement getElement(String name)
    {
        return fields.get(name);
    }

    @Override
    public void addElement(DataElement element)
    {
        addField(element);
    }

    @Override
    public void removeElement(String name)
    {
        fields.remove(name);
    }

    @Override
    public String[] getKeys()
    {
        return fields.keySet().toArray(new String[0]);
    }

    @Override
    public DataElement[] getElements()
    {
        return fields.values().toArray(new DataElement[0]);
    }

    @Override
    public void appendJson(StringBuilder sb)
    {
        appendObject(sb, fields);
    }

    @Override
    public java.util.Iterator<Map.Entry<String, DataElement>> iterator()
    {
        return fields.entrySet().iterator();
    }

    public int getFieldCount()
    {
        return fields.size();
    }

    /** The only field of an object that wraps one value, else the object itself. */
    public DataElement unwrap()
    {
        return fields.size() == 1 ? fields.values().iterator().next() : this;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import java.util.ArrayList;
import java.util.List;

/** A named holder of native fields: a table (entity set) or a structured type. */
public class NativeContainer
{
    protected String name;
    protected final List<NativeField> fields = new ArrayList<>();

    public NativeContainer(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /** Adds the field, which then belongs to this container. */
    public void addField(NativeField field)
    {
        field.owner = this;
        fields.add(field);
    }

    public NativeField getNativeField(int index)
    {
        return fields.get(index);
    }

    public int getFieldCount()
    {
        return fields.size();
    }

    /** The field of the name (case-sensitive, as OData names are), or null. */
    public NativeField findField(String fieldName)
    {
        for (NativeField field : fields)
        {
            if (field.getName().equals(fieldName))
                return field;
        }
        return null;
    }
}

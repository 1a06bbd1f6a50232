package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

/** A value read from a service's document: a scalar, a list or an object, under the name it had there. */
public abstract class DataElement
{
    protected final String name;

    protected DataElement(String name)
    {
        this.name = name;
    }

    /** The name in the document; empty for a list element. */
    public String getName()
    {
        return name;
    }

    public abstract DataType getDataType();

    /** Appends the value as JSON. */
    public abstract void appendJson(StringBuilder sb);

    /** Appends the named values as a JSON object; null values as null. */
    protected static void appendObject(StringBuilder sb, java.util.Map<String, DataElement> values)
    {
        sb.append('{');
        boolean first = true;
        for (java.util.Map.Entry<String, DataElement> e : values.entrySet())
        {
            if (!first)
                sb.append(',');
            first = false;
            appendString(sb, e.getKey());
            sb.append(':');
            if (e.getValue() == null)
                sb.append("null");
            else
                e.getValue().appendJson(sb);
        }
        sb.append('}');
    }

    /** Appends text as a JSON string. */
    protected static void appendString(StringBuilder sb, String text)
    {
        sb.append('"').append(com.fasterxml.jackson.core.io.JsonStringEncoder.getInstance().quoteAsString(text)).append('"');
    }
}

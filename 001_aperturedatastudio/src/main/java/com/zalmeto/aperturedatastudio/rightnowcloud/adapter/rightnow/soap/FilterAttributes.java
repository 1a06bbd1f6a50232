/*
 * Holds a report filter's editable and required flags, both false until set. ReportFilter fills
 * them from an Attributes element and writes them back as text.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

/**
 * Defines the attributes of a report filter.
 */
public class FilterAttributes
{
    protected Boolean editable = new Boolean(false);
    protected Boolean required = new Boolean(false);

    public Boolean getEditable()
    {
        return editable;
    }

    public void setEditable(Boolean value)
    {
        this.editable = value;
    }

    public Boolean getRequired()
    {
        return required;
    }

    public void setRequired(Boolean value)
    {
        this.required = value;
    }
}

/*
 * Holds the name, operator and string values shared by filter types. Its parseElement reads
 * nothing and leaves the cursor where it is, so a subclass such as ReportFilter supplies the real
 * parsing.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.List;

public class FilterBase extends SoapElement
{
    protected String name;
    protected NamedId operator;
    /**
     * ReportFilter writes a null entry here as a nil Values element.
     */
    protected List<String> values = new ArrayList<String>();

    public String getName()
    {
        return name;
    }

    public void setName(String value)
    {
        this.name = value;
    }

    public NamedId getOperator()
    {
        return operator;
    }

    public void setOperator(NamedId value)
    {
        this.operator = value;
    }

    public List<String> getValues()
    {
        return values;
    }

    @Override
    void parseElement(XMLStreamReader reader, RequestContext context) throws XMLStreamException
    {
    }

}

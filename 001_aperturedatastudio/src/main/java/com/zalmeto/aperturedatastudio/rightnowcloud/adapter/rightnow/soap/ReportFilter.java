/*
 * Reads and writes one report filter as a Filters element. parseElement walks the children by
 * local name, filling the inherited name, operator and values plus attributes, data type and
 * prompt. When the service sends only an id for the operator or data type, the name is looked up
 * in operatorNames or AnalyticsReport.TYPE_NAMES. writeElement emits the same fields in a fixed
 * order, sending the operator by id and the data type by name. Both must be set, along with the
 * name and attributes, before writing.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.HashMap;

/**
 * A filter applied to the report, defining the dimensions and dimension values desired in the report.
 */
public class ReportFilter extends FilterBase
{
    /**
     * This starts as a fresh instance with both flags false, so a filter never given attributes
     * writes false for both.
     */
    protected FilterAttributes attributes = new FilterAttributes();

    protected NamedId dataType;
    protected String prompt;

    // maps the operator labels to their numeric codes and back
    static final HashMap<String, Long> operatorCodes = new HashMap<String, Long>();
    /**
     * Only the fifteen codes listed are known; codes such as 12, 13 or 16 map to no name.
     */
    static final HashMap<Long, String> operatorNames = new HashMap<Long, String>();

    static {
        operatorCodes.put("=", 1l);
        operatorCodes.put("<>", 2l);
        operatorCodes.put("<", 3l);
        operatorCodes.put("<=", 4l);
        operatorCodes.put(">", 5l);
        operatorCodes.put(">=", 6l);
        operatorCodes.put("LIKE", 7l);
        operatorCodes.put("NOT LIKE", 8l);
        operatorCodes.put("RANGE", 9l);
        operatorCodes.put("IN LIST", 10l);
        operatorCodes.put("NOT IN LIST", 11l);
        operatorCodes.put("NE_OR_NULL", 14l);
        operatorCodes.put("NLIKE_OR_NULL", 15l);
        operatorCodes.put("REGEX", 19l);
        operatorCodes.put("NOT REGEX", 20l);

        {
            // reverse of operatorCodes
            operatorNames.put(1l, "=");
            operatorNames.put(2l, "<>");
            operatorNames.put(3l, "<");
            operatorNames.put(4l, "<=");
            operatorNames.put(5l, ">");
            operatorNames.put(6l, ">=");
            operatorNames.put(7l, "LIKE");
            operatorNames.put(8l, "NOT LIKE");
            operatorNames.put(9l, "RANGE");
            operatorNames.put(10l, "IN LIST");
            operatorNames.put(11l, "NOT IN LIST");
            operatorNames.put(14l, "NE_OR_NULL");
            operatorNames.put(15l, "NLIKE_OR_NULL");
            operatorNames.put(19l, "REGEX");
            operatorNames.put(20l, "NOT REGEX");
        }

    }

    /**
     * Gets the attributes of this filter.
     * 
     * @return the attributes.
     */
    public FilterAttributes getAttributes()
    {
        return attributes;
    }

    /**
     * Sets the attributes of this filter.
     * 
     * @param attributes
     *            the attributes.
     */
    public void setAttributes(FilterAttributes attributes)
    {
        this.attributes = attributes;
    }

    /**
     * Gets the data type of this filter.
     * 
     * @return the dataType.
     */
    public NamedId getDataType()
    {
        return dataType;
    }

    /**
     * Sets the data type of this filter.
     * 
     * @param dataType the dataType to set.
     */
    public void setDataType(NamedId dataType)
    {
        this.dataType = dataType;
    }

    /**
     * Gets a user friendly prompt to display to the user requesting values for the filter.
     */
    public String getPrompt()
    {
        return prompt;
    }

    /**
     * Sets a user friendly prompt to display to the user requesting values for the filter.
     */
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    @Override
    final void parseElement(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        // The next event is fetched at the bottom of the loop body, after each handler has left
        // the cursor on its child's end tag. The loop therefore stops at the Filters end tag.
        for (int event = input.next(); event != XMLStreamReader.END_ELEMENT;) {

            switch (event) {
            case XMLStreamReader.START_ELEMENT:

                String name = input.getLocalName();
                if (name.equals("Name")) {
                    super.name = readString(input, context);
                }
                else if (name.equals("Operator")) {
                    super.operator = new NamedId();
                    super.operator.parseElement(input, context);
                    // An operator sent with id 7 and no name gets the name LIKE. An id not in the
                    // table leaves the name null.
                    if (super.operator.getName() == null) {
                        super.operator.setName(operatorNames.get(super.operator.getId()));
                    }

                    input.require(XMLStreamReader.END_ELEMENT, objectsNs, "Operator");
                }
                else if (name.equals("Values")) {
                    // Each Values child appends one entry in document order, and a nil element
                    // appends null.
                    String value = readString(input, context);
                    super.values.add(value);
                }
                else if (name.equals("Attributes")) {
                    // Editable and Required must come in that order, each as the very next event,
                    // and the Attributes end tag must follow Required at once.
                    this.attributes.editable = readNamedBoolean(input, context, objectsNs, "Editable");
                    this.attributes.required = readNamedBoolean(input, context, objectsNs, "Required");

                    input.next();
                    input.require(XMLStreamReader.END_ELEMENT, objectsNs, "Attributes");
                }
                else if (name.equals("DataType")) {
                    this.dataType = new NamedId();
                    this.dataType.parseElement(input, context);
                    if (dataType.getName() == null) {
                        // This is the same fallback as for the operator, using the report's table
                        // of type names.
                        dataType.setName(AnalyticsReport.TYPE_NAMES.get(dataType.getId()));
                    }
                    input.require(XMLStreamReader.END_ELEMENT, objectsNs, "DataType");
                }
                else if (name.equals("Prompt")) {
                    this.prompt = readString(input, context);
                }
                break;
            }

            event = input.next();
        }

        // The enclosing element must be Filters in the objects namespace, matching what
        // writeElement produces.
        input.require(XMLStreamReader.END_ELEMENT, objectsNs, "Filters");
    }

    public void writeElement(XMLStreamWriter output, RequestContext context) throws XMLStreamException, SchemaException
    {
        output.writeStartElement("ns6", "Filters", objectsNs);
        output.writeAttribute("xsi", xsiNs, "type", "ns6:AnalyticsReportFilter");

        output.writeStartElement("ns6", "Name", objectsNs);
        output.writeCharacters(this.name);
        output.writeEndElement();

        output.writeStartElement("ns6", "Operator", objectsNs);
        output.writeStartElement("ns3", "ID", baseNs);
        // Only the operator id is written, so a filter built by hand needs an id even if it has a
        // name.
        output.writeAttribute("id", this.operator.getId().toString());
        output.writeEndElement();
        output.writeEndElement();

        int numValues = this.values.size();

        // Each value gets its own Values element, and a null value becomes an empty element with
        // xsi:nil set to true.
        for (int i = 0; i < numValues; i++) {
            output.writeStartElement("ns6", "Values", objectsNs);
            String v = this.values.get(i);
            if (v != null) {
                output.writeCharacters(v);
            }
            else {
                output.writeAttribute("xsi", xsiNs, "nil", "true");
            }
            output.writeEndElement();
        }

        output.writeStartElement("ns6", "Attributes", objectsNs);
        output.writeStartElement("ns6", "Editable", objectsNs);
        // Boolean.toString gives true or false, the same strings that readBoolean maps back.
        output.writeCharacters(this.attributes.editable.toString());
        output.writeEndElement();
        output.writeStartElement("ns6", "Required", objectsNs);
        output.writeCharacters(this.attributes.required.toString());
        output.writeEndElement();
        output.writeEndElement();

        output.writeStartElement("ns6", "DataType", objectsNs);
        output.writeStartElement("ns3", "Name", objectsNs);
        // The data type is written by name only, so its name must be non-null; parsing fills it in
        // for known ids.
        output.writeCharacters(this.dataType.getName());
        output.writeEndElement();
        output.writeEndElement();

        output.writeStartElement("ns6", "Prompt", objectsNs);
        // Without a prompt, the filter name is sent in its place.
        output.writeCharacters(this.prompt != null ? this.prompt : this.name);
        output.writeEndElement();

        output.writeEndElement();
    }

}

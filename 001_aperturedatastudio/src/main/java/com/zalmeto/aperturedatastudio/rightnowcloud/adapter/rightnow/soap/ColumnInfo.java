package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * Holds one column's metadata, read from a Columns element: the data type, description and
 * heading.
 */
public class ColumnInfo extends SoapElement {

    protected NamedId dataType;

    protected String description;

    protected String heading;

    /**
     * Gets the value of the dataType property.
     *
     * @return possible object is {@link NamedId }
     */
    public NamedId getDataType() {
        return dataType;
    }

    /**
     * Sets the value of the dataType property.
     *
     * @param value allowed object is {@link NamedId }
     */
    public void setDataType(NamedId value) {
        this.dataType = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is {@link String }
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the heading property.
     *
     * @return possible object is {@link String }
     */
    public String getHeading() {
        return heading;
    }

    /**
     * Sets the value of the heading property.
     *
     * @param value allowed object is {@link String }
     */
    public void setHeading(String value) {
        this.heading = value;
    }

    /**
     * Reads children until an end tag at this level, which must be Columns in the objects
     * namespace. Each child reader must finish on its own end tag so that next() moves past it.
     */
    @Override
    final void parseElement(
            XMLStreamReader reader,
            RequestContext context)
            throws XMLStreamException {

        for (int event = reader.next(); event != END_ELEMENT; event = reader.next()) {
            if (event == START_ELEMENT) {

                String name = reader.getLocalName();

                if (name.equals("DataType")) {
                    this.dataType = new NamedId();
                    this.dataType.parseElement(reader, context);

                    // without a label, map the returned type code to its type name
                    if (this.dataType.getName() == null) {
                        this.dataType.setName(AnalyticsReport.TYPE_NAMES.get(this.dataType.getId()));
                    }
                    reader.require(END_ELEMENT, "urn:objects.ws.rightnow.com/v1_4", "DataType");

                } else if (name.equals("Description")) {
                    this.description = SoapElement.readString(reader, context);
                } else if (name.equals("Heading")) {
                    this.heading = SoapElement.readString(reader, context);
                }
            }
        }
        reader.require(END_ELEMENT, "urn:objects.ws.rightnow.com/v1_4", "Columns");
    }
}

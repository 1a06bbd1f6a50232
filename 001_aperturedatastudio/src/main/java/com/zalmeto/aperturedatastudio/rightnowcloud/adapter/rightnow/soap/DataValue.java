package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.AbstractSoapValueCodec;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a type that is used for filters and analytics parameters, defining the value of the
 * filter/parameter.
 */
public class DataValue extends SoapElement
{
    DataType dataType;
    Object value;
    // we can either have a single value or a list of values
    protected List<Object> values = new ArrayList<Object>();

    public DataValue()
    {
        this.dataType = DataType.OBJECT;
    }

    public DataValue(DataType dataType)
    {
        this.dataType = dataType;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /**
     * This sets the data type which governs the handling of the value.
     * 
     * @param dataType
     */
    public void setDataType(DataType dataType)
    {
        this.dataType = dataType;
    }

    public List<Object> getValues()
    {
        return this.values;
    }

    @Override
    final void parseElement(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        // The codec is chosen by dataType, which must be set before parsing.
        AbstractSoapValueCodec codec = dataType.getHandler();

        // Steps off the DataValue start tag onto its content before handing it to the codec.
        input.next();

        if (codec != null) {
            this.value = codec.readSoapValue(input, context);
        }
        else {
            // Types without a codec keep a placeholder naming the type, e.g. "<STRING_LIST>", and
            // their content is skipped.
            value = "<" + dataType + ">";
            skipElement(input);
        }

        // TODO; There shouldn't be an extra "next" needed.
        input.next();

        // Both paths must end here on the DataValue end tag, or require throws.
        input.require(XMLStreamReader.END_ELEMENT, genericNs, "DataValue");

    }

    public void writeElement(XMLStreamWriter output, RequestContext context) throws XMLStreamException, SchemaException
    {
        output.writeStartElement("ns2", "DataValue", genericNs);

        AbstractSoapValueCodec codec = this.dataType.getHandler();

        if (codec != null) {
            // Single types write value and list types write values, so the field that is filled
            // must match dataType.
            if (!dataType.isList()) {
                codec.writeSoapValue(this.value, output, context, dataType);
            }
            else {
                codec.writeSoapValue(this.values, output, context, dataType);
            }
        }
        else {
            // Writing a type with no codec fails rather than producing an empty DataValue.
            throw ErrorFactory.create(40, (Object) "Type is not handled.");
        }

        output.writeEndElement();
    }
}

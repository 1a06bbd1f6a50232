/*
 * Writes a GenericObject as a SOAP ObjectValue element: first an ObjectType block naming the
 * object's type, then each of its fields, which serialize themselves. Reading back goes no further
 * than skipping the element and returning a fixed marker string, and the CSV parsing hooks return
 * null and 0.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.GenericField;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.GenericObject;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.SoapElement;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

public class ObjectValueHandler extends AbstractSoapValueCodec
{
    static String revision = "$Revision$";
    
    public static final AbstractSoapValueCodec INSTANCE = new ObjectValueHandler();
    
    private ObjectValueHandler()
    {
    }
    
    @Override
    final Object readValue(XMLStreamReader reader, char[] cbuf, RightNowFieldMetadata field) throws XMLStreamException
    {
        return null;
    }

    @Override
    public int parseRecords(RightNowSession session, RightNowFieldMetadata field, char[] cbuf, int offset, int max, List<Object> values, int index)
    {
        return 0;
    }
    
    @Override
    public Object readSoapValue(XMLStreamReader reader, RequestContext context) throws XMLStreamException
    {
        // Only a placeholder value is returned; the element itself is skipped
        String result = "<OBJECT>";
        SoapElement.skipElement(reader);
        return result;
    }
    
    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, RequestContext context, DataType dataType) throws XMLStreamException, SchemaException
    {
        // Null becomes xsi:nil="true" on the element the caller already opened; any other value
        // must be a GenericObject, or the cast below throws ClassCastException.
        if ((value != null))
        {
            writer.writeStartElement("ns2", "ObjectValue", "urn:generic.ws.rightnow.com/v1_4");
            
            GenericObject genericObject = (GenericObject)value;
            
            // ObjectType holds an optional Namespace and a required TypeName, and it is closed
            // before the fields, so they appear as its siblings inside ObjectValue.
            writer.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_4");
            
            String namespace = genericObject.getType().getNamespace();
            if (namespace != null)
            {
                writer.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_4");
                writer.writeCharacters(namespace);
                writer.writeEndElement();
            }
           
            writer.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_4");
            writer.writeCharacters(genericObject.getType().getTypeName());
            writer.writeEndElement();
            writer.writeEndElement();
            
            // Fields are written in list order, each GenericField emitting its own XML with the
            // same writer and context; an empty list yields an ObjectValue that contains only
            // ObjectType.
            ArrayList fields = genericObject.getFields();
            
            int fieldCount = fields.size();
            
            for (int i = 0; i < fieldCount; i++)
            {
                GenericField genericField = (GenericField)fields.get(i);
                
                genericField.write(writer, context);
            }
            
            // For type Order in namespace Custom with one field, the result is ObjectValue
            // containing ObjectType (Namespace Custom, TypeName Order) followed by that field's
            // XML, and this end tag closes it.
            writer.writeEndElement();
        }
        else
        {
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }

}

/*
 * Writes a list of GenericObject values as a SOAP ObjectValueList element and handles at most one
 * object, whose ObjectType block and fields go straight into the list element with no per-item
 * wrapper. A list of two or more objects raises an error from ErrorFactory. Reading only skips the
 * element and returns a fixed marker string, and the CSV parsing hooks return null and 0.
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
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;
import java.util.List;

public class ObjectValueListHandler extends AbstractSoapValueCodec
{
    static String revision = "$Revision$";
    
    public static final AbstractSoapValueCodec INSTANCE = new ObjectValueListHandler();
    
    private ObjectValueListHandler()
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
        String result = "<OBJECT_LIST>";
        SoapElement.skipElement(reader);
        return result;
    }
    
    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, RequestContext context, DataType dataType) throws XMLStreamException, SchemaException
    {
        // Null becomes xsi:nil="true" on the element the caller opened; otherwise the value must
        // be a List whose entries are GenericObject, or the casts throw ClassCastException.
        if ((value != null))
        {
            // The list element is opened before the size check, so a rejected list leaves this
            // start tag written when the error is thrown.
            writer.writeStartElement("ns2", "ObjectValueList", "urn:generic.ws.rightnow.com/v1_4");

            List values = (List)value;
            
            int objectListCount = values.size();
            
            // For three objects, the message reads "Size of ObjectValueList is 3. It is not
            // handled."; an empty list passes and produces an empty ObjectValueList element.
            if (objectListCount > 1)
            {
                throw ErrorFactory.create(40, (Object) ("Size of ObjectValueList is " + objectListCount + ". It is not handled."));
            }
            
            // Only a single object in the list is supported; larger lists are rejected by the check above.
    
            for (int i = 0; i < objectListCount; i++)
            {
                GenericObject genericObject = (GenericObject)values.get(i);

	            // Same layout as a single object value: ObjectType with an optional Namespace and
	            // a required TypeName, closed before the fields follow as its siblings.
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
	            
	            ArrayList fields = genericObject.getFields();
	            
	            int fieldCount = fields.size();
	            // Each field writes its own XML in list order, using the shared writer and
	            // context.
	            for (int j = 0; j < fieldCount; j++)
	            {
	                GenericField genericField = (GenericField)fields.get(j);
	                
	                genericField.write(writer, context);
	            }
            }
            
            writer.writeEndElement();
        }
        else
        {
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
    }

}

/*
 * Converts string fields between CSV row text, single-quoted literals built by appendValue, and
 * SOAP StringValue elements. parseRecords uses indexOfSeparator to find where a field ends while
 * honouring double-quoted sections, then strips the outer quotes, collapses doubled quotes and
 * stores the result at the given index. writeSoapValue treats null and the empty string alike as
 * xsi:nil.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

import java.util.List;

public class StringValueHandler extends AbstractSoapValueCodec
{
    static String revision = "$Revision$";
    
    public static final AbstractSoapValueCodec INSTANCE = new StringValueHandler();
    
    private StringValueHandler()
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
        int fieldLength = 0;
        String value = null;
        // Trace for the row a,"x""y",b at offset 2: the field spans 6 characters, the outer quotes
        // are removed to give x""y, and the loop below collapses the pair to x"y.
        fieldLength = indexOfSeparator(cbuf, offset, max);
        if (fieldLength > 0)
        {
            String string;
            if ((cbuf[offset] == '"') && (cbuf[(offset + fieldLength - 1)] == '"'))
            {
                String str = new String(cbuf, offset + 1, fieldLength - 2);
                StringBuffer buffer = new StringBuffer(str);
                int len = str.length();
                for (int i = 0; i < len; i++)
                {
                    if ((buffer.charAt(i) == '"') && (buffer.charAt(i + 1) == '"'))
                    {
                        buffer.deleteCharAt(i);
                        len--;
                    }
                }
                string = buffer.toString();
            }
            else
            {
                string = new String(cbuf, offset, fieldLength);
            }
            value = NumberFactory.parse(string);
        }
        // A zero-length field, such as two adjacent commas, stores null. The count returned
        // includes a trailing comma when one follows, so the trace above returns 7 and the
        // caller's next offset lands on b; the last field of a row returns its bare length.
        values.set(index, value);
        
        // if next char is a comma, add one for return to move up pointer, else leave alone.
        return ((offset + fieldLength) < max && cbuf[(offset + fieldLength)] == ',' ? fieldLength+1 : fieldLength);
    }

    /**
     * Backslashes are doubled before quotes are escaped, because in the other order the backslash
     * added before each quote would itself be doubled. O'Brien becomes 'O\'Brien' and a\b becomes
     * 'a\\b'; value must be non-null, since toString is called on it.
     */
    @Override
    public void appendValue(StringBuilder where, Object value) throws SchemaException
    {
        // Escape backslashes and quotes so the value cannot end the literal early
        where.append('\'').append(value.toString().replace("\\", "\\\\").replace("'", "\\'")).append('\'');
    }
    
    /**
     * Each double quote flips the quoted state, so a doubled quote inside a quoted field flips it
     * twice and leaves it quoted. The result is the length up to the first unquoted comma, or up
     * to max when there is none.
     */
    @Override
    public int indexOfSeparator(char[] cbuf, int offset, int max)
    {
        boolean quoted = false;
        for (int i = offset; i < max; i++)
        {
            if (cbuf[i] == '"')
            {
                quoted = quoted == false;
            }
            else if ((cbuf[i] == ',') && (!quoted))
            {
                return i - offset;
            }
        }
        return max - offset;
    }


    @Override
    public void writeSoapValue(Object value, XMLStreamWriter writer, RequestContext context, DataType dataType) throws XMLStreamException, SchemaException
    {
        // The cast runs first but passes for null; a non-String value throws ClassCastException.
        // Null and the empty string both become xsi:nil on the caller's open element, so an empty
        // string is never sent as a StringValue.
        String stringVal = (String)value; 
        if ((value == null) || (stringVal.length() == 0))
        {
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
        }
        else
        {
            writer.writeStartElement("ns2", "StringValue", "urn:generic.ws.rightnow.com/v1_4");
            writer.writeCharacters((String)value);
            writer.writeEndElement();
        }
    }

}

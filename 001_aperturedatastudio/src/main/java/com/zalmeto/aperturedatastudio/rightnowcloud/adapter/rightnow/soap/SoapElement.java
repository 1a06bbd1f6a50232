package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Base for all of the first-level RightNow objects we handle. Some of the simpler
 * objects that rarely appear can be read simply by picking out interesting elements
 * using readString, readInteger, readBoolean etc. The method skipElement()
 * will just skip the current element (including any nested elements) assuming that
 * either it's not interesting (eg. some xsd:any element) or we are dealing with a
 * RightNow ConnectAPI bug.
 * 
 * These objects are expected to position the current cursor position at the end of their element
 * prior to returning.
 */
public abstract class SoapElement
{
    private static String revision = "$Revision$";

    public static final String soapEnvelopeNs = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String wssUtilityNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    public static final String wssSecextNs = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public static final String xsiNs = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String objectsNs = "urn:objects.ws.rightnow.com/v1_4";
    public static final String nullFieldsNs = "urn:nullfields.ws.rightnow.com/v1_4";
    public static final String baseNs = "urn:base.ws.rightnow.com/v1_4";
    public static final String genericNs = "urn:generic.ws.rightnow.com/v1_4";
    public static final String metadataNs = "urn:metadata.ws.rightnow.com/v1_4";
    public static final String messagesNs = "urn:messages.ws.rightnow.com/v1_4";
    public static final String faultsNs = "urn:faults.ws.rightnow.com/v1_4";

    abstract void parseElement(XMLStreamReader input, RequestContext context) throws XMLStreamException, SchemaException;

    /**
     * Assumes we are positioned just inside a family of nested elements and we scan forward
     * until our family is closed, skipping any nested elements en route. Positions
     * the cursor on the END_ELEMENT event corresponding to the initial START_ELEMENT.
     * 
     */
    public static void skipElement(XMLStreamReader input) throws XMLStreamException
    {
        // Recursion handles nesting. Each nested start tag is consumed up to its own end tag, so
        // the loop only stops at the end tag matching its own starting depth.
        for (int event = input.next(); event != XMLStreamReader.END_ELEMENT; event = input.next()) {

            switch (event) {
            case XMLStreamReader.START_ELEMENT:
                skipElement(input);
                break;

            }
        }
    }

    /**
     * Returns TRUE for "true", FALSE for any other text and null for a nil element.
     */
    public static Boolean readBoolean(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        // Only the exact lower-case "true" gives TRUE, so "1", "True" and empty text all read as
        // FALSE.
        String s = readString(input, context);

        if (s == null) {
            return null;
        }

        if (s.equals("true")) {
            return Boolean.TRUE;
        }
        else {
            return Boolean.FALSE;
        }
    }

    public static Long readLong(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        String s = readString(input, context);

        if (s == null) {
            return null;
        }

        try {
            // Surrounding whitespace or an out-of-range value fails here and is reported as
            // XMLStreamException rather than NumberFormatException.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Unable to parse as long: " + s);
        }
    }

    public static Integer readInteger(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        String s = readString(input, context);

        if (s == null) {
            return null;
        }

        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            throw new XMLStreamException("Unable to parse as integer: " + s);
        }
    }

    /**
     * Reads the text of the current element, or null if it is marked nil.
     */
    public static String readString(XMLStreamReader input, RequestContext context) throws XMLStreamException
    {
        // the request context supplies the read buffer and the builder for long values
        char[] s = context.readChars(3000);

        // len is -1 for nil and -2 when the text outgrew the buffer and was collected in the
        // context's builder.
        int len = SoapElement.readText(input, s, context);

        if (len < 0) {
            if (len == -2) {
                // toString copies the text, so the context's builder can be reused by the next
                // read.
                return context.getBuilder().toString();
            }
            else {
                return null;
            }
        }

        // A present but empty element gives "", not null.
        return new String(s, 0, len);
    }

    /**
     * Reads TEXT chunks until we reach an END_ELEMENT and then returns the total number of chars
     * read in all of the events. If the text does not fit into the buffer the client provides,
     * it is collected in the context's builder and -2 is returned. If the value
     * field was null due to being marked nil then -1 is returned.
     *
     * Assumes that input is on a START_ELEMENT. Leaves input on the END_ELEMENT that it found.
     */
    public static int readText(XMLStreamReader input, char[] dst, RequestContext context) throws XMLStreamException
    {
        // The nil attribute must be read before next() moves off the start tag, because attributes
        // are only available on START_ELEMENT.
        String xsiNil = input.getAttributeValue(xsiNs, "nil");
        boolean wasNil = (xsiNil != null && xsiNil.equals("true"));

        int charsRead = 0;
        boolean inBuilder = false;
        StringBuilder builder = null;

        // Only CHARACTERS events are collected; other events are passed over.
        for (int event = input.next(); event != XMLStreamReader.END_ELEMENT; event = input.next()) {
            switch (event) {
            case XMLStreamReader.CHARACTERS:

                int textLength = input.getTextLength();
                int maxread = dst.length - charsRead;

                // Overflowing the caller's buffer switches to the builder for the rest of the
                // element. With 3000 chars, 2990 already read and a 20-char chunk, the 2990 go to
                // the builder first and then the chunk, for 3010 in total.
                if (textLength > maxread) {
                    // The larger array is local, so the caller's array keeps its size.
                    if (textLength > dst.length) {
                        // Grow the buffer that we're reading into. Just put it into the 
                        // string builder from this point forward for simplicity.
                        char[] tmp = new char[textLength];
                        System.arraycopy(dst, 0, tmp, 0, dst.length);
                        dst = tmp;
                    }

                    if (!inBuilder) {
                        builder = context.getBuilder();
                        builder.setLength(0);
                        builder.append(dst, 0, charsRead);
                        inBuilder = true;
                    }

                    // the whole chunk is expected to be copied in one call
                    int delta = input.getTextCharacters(0, dst, 0, dst.length);
                    ErrorFactory.check(delta == textLength, "Expecting STAX parser to return entire chunk");

                    // Once in the builder, dst is only scratch space and is overwritten from index
                    // 0 for each chunk.
                    builder.append(dst, 0, delta);
                    charsRead += delta;
                }
                else {
                    // When it fits, the chunk is copied straight into dst after the text already
                    // read.
                    charsRead += input.getTextCharacters(0, dst, charsRead, maxread);
                }
                break;
            }
        }

        // Nil takes precedence over any text that was read.
        if (wasNil) {
            charsRead = -1;
        }
        else if (inBuilder) {
            // charsRead still counts the total but is replaced by -2; callers take the text from
            // the builder.
            charsRead = -2;
        }

        return charsRead;
    }

    /**
     * Increments to the next event and enforces that it is a START_ELEMENT with the given
     * namespace and localName, and skips the element. Operating under the assumption that
     * these start elements cannot be nested.
     */
    public static void skipNamedElement(XMLStreamReader input, RequestContext context, String namespace, String localName)
            throws XMLStreamException
    {
        // Exactly one event is consumed before the check, so whitespace text between elements
        // makes require fail. The readNamed methods below follow the same rule.
        input.next();
        input.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        SoapElement.skipElement(input);
    }

    /**
     * Increments to the next event and enforces that it is a START_ELEMENT with the given
     * namespace and localName and returns the requested string.
     */
    public static String readNamedString(XMLStreamReader input, RequestContext context, String namespace, String localName)
            throws XMLStreamException
    {
        input.next();
        input.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return SoapElement.readString(input, context);
    }

    public static Integer readNamedInteger(XMLStreamReader input, RequestContext context, String namespace, String localName)
            throws XMLStreamException
    {
        input.next();
        input.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return SoapElement.readInteger(input, context);
    }

    public static Long readNamedLong(XMLStreamReader input, RequestContext context, String namespace, String localName)
            throws XMLStreamException
    {
        input.next();
        input.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return SoapElement.readLong(input, context);
    }

    public static Boolean readNamedBoolean(XMLStreamReader input, RequestContext context, String namespace, String localName)
            throws XMLStreamException
    {
        input.next();
        input.require(XMLStreamReader.START_ELEMENT, namespace, localName);
        return SoapElement.readBoolean(input, context);
    }

    public static XMLStreamException notHandledException(String what)
    {
        return new XMLStreamException("Not handling this yet: " + what);
    }

    public static XMLStreamException unexpectedElementException(String whatgot)
    {
        return new XMLStreamException("Unexpected element: " + whatgot);
    }

    public static XMLStreamException unexpectedTypeException(String whatgot)
    {
        return new XMLStreamException("Unexpected type: " + whatgot);
    }

    /**
     * Parses the [off .. off+len-1] slice of chars into an *unsigned* integer.
     */
    static int parseDigits(char[] chars, int off, int len)
    {
        // No sign is accepted, and ten digits above 2147483647 wrap without an error. Empty input
        // gives 0. c & 0xf maps '0'..'9' (0x30..0x39) to 0..9, so "123" gives ((1*10)+2)*10+3 =
        // 123.
        int value = 0;

        for (int i = 0; i < len; i++) {
            char c = chars[off + i];
            if ((c < '0') || (c > '9')) {
                throw new NumberFormatException();
            }

            value = (10 * value) + (c & 0xf);
        }

        return value;
    }

}

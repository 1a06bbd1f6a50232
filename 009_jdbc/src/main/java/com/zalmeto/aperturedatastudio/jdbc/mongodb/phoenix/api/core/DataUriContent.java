package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content entity that decodes a {@code data:} URI into binary
 * content.
 *
 */
public class DataUriContent extends ResourceEntity
{

    private final byte[] data;

    /**
     * The first 5 characters are skipped as the "data:" scheme without being checked. A URI with
     * no comma throws IllegalArgumentException. The content type comes from the URI, else from
     * type, else from a guess based on the first byte.
     */
    DataUriContent(RestSession session, final String dataUri, BodyType type) 
    {
        // data:[<mediatype>][;base64],<minimalencodededdatastring>
        // 
        //   1. Find the comma separator
        // 
        int commaIndex = dataUri.indexOf(',');
        if (commaIndex == -1) 
        {
            throw new IllegalArgumentException("\"data:\" URI Decoder: Missing comma to begin content");
        }

        // 
        //   2. Parse the content header data for the mediatype and base64 encoding, if any
        // 
        int i = 5;

        // Skip any forward slashes following the scheme
        while (i < commaIndex && dataUri.charAt(i) == '/')
        {
            i++;
        }

        String desc = dataUri.substring(i, commaIndex);

        // Strip off the base64 portion, if present, and record the presence
        boolean isBase64Encoded = desc.endsWith(";base64");
        if (isBase64Encoded)
        {
            // 7 is the length of ";base64".
            desc = desc.substring(0, desc.length() - 7);
        }

        // 
        //   3. Decode the encoded content data
        // 
        if (isBase64Encoded)
        {
            // Only the characters after the comma are decoded.
            data = Base64Codec.decode(dataUri, commaIndex + 1, dataUri.length() - commaIndex - 1);
        }
        else
        {
            data = decodeDataUri(dataUri, commaIndex + 1);
        }

        // 
        //   4. Resolve the mediatype of the content data
        // 
        String resolvedType;
        if (!desc.isEmpty())
        {
            resolvedType = desc;
        }
        else
        {
            if (type.getContentType() == null)
            {
                // Empty content leaves firstByte at 0, which falls through to the default type.
                byte firstByte = 0;
                if (data.length != 0)
                {
                    firstByte = data[0];
                }
                resolvedType = guessContentType(firstByte).toString();
            }
            else
            {
                resolvedType = type.getContentType();
            }
        }
        contentType = new BasicHeader("Content-Type", resolvedType);
    }

    private ContentType guessContentType(byte firstByte) 
    {
        // Best guess at the content type from the first byte
        switch (firstByte) 
        {
            // entire input is an XML fragment
            case '<':
                return StringUtils.CONTENT_TYPE_XML;

            // entire input is a JSON value of "object"
            case '{':
            // entire input is a JSON value of "array"
            case '[':
            // entire input is a JSON string, starting double quote
            case '"':
            // entire input is a JSON number, leading dash
            case '-':
            // entire input is a JSON number, leading digits
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            // entire input is a JSON boolean
            case 't':
            case 'f':
            // entire input is a JSON null
            case 'n':
                return ContentType.APPLICATION_JSON;

            // anything else gets the default content type
            default:
                return StringUtils.CONTENT_TYPE_DEFAULT;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength()
    {
        return data.length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected InputStream openStream() throws IOException
    {
        return new ByteArrayInputStream(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        outputStream.write(data, 0, data.length);
    }

    static byte[] decodeDataUri(final String dataUri, final int startIndex) 
    {
        final int length = dataUri.length();
        final ByteBuilder builder = new ByteBuilder(length);

        int i = startIndex;
        while (i < length)
        {
            char ch = dataUri.charAt(i);
            switch (ch)
            {
                case '%':
                    // '%' hex-digit hex-digit
                    if ((i + 3) > length)
                    {
                        throw new IllegalArgumentException("\"data:\" URI Decoder: Incomplete ending percent-escape value");
                    }
                    // The two characters after '%' are read as one base-16 byte: "%20" gives 32. A
                    // negative result is reported as illegal hex.
                    int hex = NumberUtils.parseIntRange(16, dataUri, i + 1, 2);
                    if (hex < 0)
                    {
                        throw new IllegalArgumentException("\"data:\" URI Decoder: Illegal hex characters in percent-escape");
                    }

                    builder.appendByte((byte) hex);

                    i += 3;
                    break;
                case '+':
                    // A "+" is a literal = space value
                    builder.appendByte((byte)' ');
                    i++;
                    break;
                default:
                    // Pass-through byte which presumably is just text
                    builder.appendChar(ch);
                    i++;
                    break;
            }
        }

        // Return the built up binary result
        return builder.toByteArray();
    }

}

/*
 * Decodes a data URI once, in the constructor, into a byte array, and serves it as an HTTP entity
 * with a Content-Type header. The constructor splits the URI at its first comma and strips a
 * trailing ";base64" from the prefix. The text after the comma is then decoded as base64 or as
 * percent-escaped text. The content type comes from the URI prefix, else from the info object,
 * else from a guess based on the first decoded byte. getContentLength, openRawStream and writeTo
 * all read the same array.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content encoded inline within a URI
 */
public class DataUriContent
        extends ResourceHttpEntity
{
    //-------------------------------------------------------------------------
    // Member Data
    //-------------------------------------------------------------------------
    private final byte[] data;


    //-------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------

    /**
     * Creates a new instance from a data URI and an info object with an optional content-type. The type is taken
     * from the URI, else from the info object, else it is "guessed" based on the first byte of the data.
     */
    DataUriContent(AbstractPhoenixSession session, String uri, UriInfo info)
    {
        // Everything appearing before the comma are the prefix parameters.
        int prefixEnd = uri.indexOf(',');
        // Without a comma there is no payload to decode, so the URI is rejected with
        // IllegalArgumentException.
        if (prefixEnd == -1)
        {
            throw new IllegalArgumentException("\"data:\" URI Decoder: Missing comma to begin content");
        }

        // Leading forward slashes are skipped.
        int index = 5;
        // Scanning starts at index 5, past the five characters of "data:", and any slashes that
        // follow are skipped.
        while (index < prefixEnd && uri.charAt(index) == '/')
        {
            index++;
        }

        // Next is the content-type (excluding any parameters).
        String contentTypeExplicit = uri.substring(index, prefixEnd);
        // The prefix keeps every other parameter; only a trailing ";base64" is removed, so
        // "data:text/plain;base64," yields "text/plain".
        boolean hasBase64 = contentTypeExplicit.endsWith(";base64");
        if (hasBase64)
        {
            contentTypeExplicit = contentTypeExplicit.substring(0, contentTypeExplicit.length() - 7); //its len
        }

        if (hasBase64)
        {
            // Decodes everything after the comma up to the end of the URI.
            data = Base64Codec.decode(uri, prefixEnd + 1,
                                         uri.length() - prefixEnd - 1);
        }
        else
        {
            // Example: for "data:,a%20b+c" the payload "a%20b+c" becomes a, byte 0x20, b, space,
            // c.
            data = decodePercentData(uri, prefixEnd + 1);
        }

        // Get the header value.
        String contentType;
        // An empty prefix, as in "data:,x", falls through to the info object and then to the
        // guess.
        if (!contentTypeExplicit.isEmpty())
        {
            contentType = contentTypeExplicit;
        }
        else if(info.getContentType()==null)
        {
            // Empty data guesses from byte 0, which matches no case and gives
            // DefaultTimeZones.DEFAULT_TYPE.
            int firstByte = data.length == 0 ? 0 : data[0];
            contentType = guessContentType((byte)firstByte).toString();
        }
        else
        {
            contentType = info.getContentType();
        }
        
        this.contentType = new BasicHeader("Content-Type", contentType);
    }


    private ContentType guessContentType(byte firstByte)
    {
                ContentType contentType;
                // Bytes that can open a JSON value map to JSON, '<' maps to the markup type, and
                // anything else maps to the default type.
                switch (firstByte)
                {
                    case 't': // true
                    case '"': // string
                    case 'f': // false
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
                    case '-': // negative numbers
                    case 'n': // null
                    case '[': // array
                    case '{': // map
                        contentType = ContentType.APPLICATION_JSON;
                        break;
                    case '<': // XML or some other markup
                        contentType = DefaultTimeZones.MARKUP_TYPE;
                        break;
                    default:
                        contentType = DefaultTimeZones.DEFAULT_TYPE;
                        break;
                }
                return contentType;
    }

    //-------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public long getContentLength()
    {
        // The length is exact because the content is fully decoded into memory.
        return this.data.length;
    }


    /** {@inheritDoc} */
    @Override
    protected InputStream openRawStream() throws IOException
    {
        // Each call returns a fresh stream starting at the first byte, so the content can be read
        // more than once.
        return new ByteArrayInputStream(this.data);
    }


    /** {@inheritDoc} */
    @Override
    public void writeTo(OutputStream outstream) throws IOException
    {
        // Write the whole decoded content.
        outstream.write(this.data, 0, this.data.length);
    }


    static byte[] decodePercentData(String rawData, int startIndex)
    {
        int index = startIndex;
        int dataLen = rawData.length();
        // The builder is sized to the whole URI length, which is at least the byte count of the
        // decoded payload.
        ByteBuilder byteWriter = new ByteBuilder(dataLen);
        while (index < dataLen)
        {
            char next = rawData.charAt(index);
            switch (next)
            {
                // A '+' is decoded as a space, as in form encoding, and never passes through
                // literally.
                case '+':
                    // Form-style space
                    byteWriter.appendByte((byte)' ');
                    index++;
                    break;

                case '%': // Followed by two digit hex value
                    // Needs '%' plus two characters: "%4" at the end gives index + 3 = dataLen +
                    // 1, which throws.
                    if (index + 3 > dataLen)
                    {
                        throw new IllegalArgumentException("\"data:\" URI Decoder: Incomplete ending percent-escape value");
                    }

                    // A negative result from the parser signals a non-hex character in the
                    // two-digit escape.
                    int hexValue = IntParser.parse(16, rawData, index + 1, 2);
                    if (hexValue < 0)
                    {
                        throw new IllegalArgumentException("\"data:\" URI Decoder: Illegal hex characters in percent-escape");
                    }

                    byteWriter.appendByte((byte)hexValue);
                    index += 3;
                    break;

                default:
                    // Any other character is appended through the builder's appendChar.
                    byteWriter.appendChar(next);
                    index++;
                    break;
            }
        }

        // Return what we got.
        return byteWriter.toByteArray();
    }
}

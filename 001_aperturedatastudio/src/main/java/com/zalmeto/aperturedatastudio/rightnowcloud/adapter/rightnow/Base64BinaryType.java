/*
 * Converts binary field values between byte arrays and Base64 text for the RightNow SOAP adapter,
 * using one shared INSTANCE. parseRecords decodes one comma-separated field from a character
 * buffer into a BinaryValue. writeSoapValue encodes bytes into a Base64BinaryValue element, or
 * marks the element nil. Both directions use the lookup tables built once in the static
 * initialiser, so encodeBase64 and decodeBase64 need no instance.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.types.BinaryValue;

import java.util.Arrays;
import java.util.List;

public class Base64BinaryType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new Base64BinaryType();

	/**
	 * Maps each 6-bit value 0..63 to its Base64 character, filled in the order A-Z, a-z, 0-9, '+',
	 * '/'.
	 */
	private static final char[] BASE64_CHARS = new char[64];
	/**
	 * Reverse table indexed by character code. Entries stay -1 for any ASCII character outside the
	 * alphabet, so a lookup detects invalid input.
	 */
	private static final byte[] BASE64_INDEX = new byte[128];
	static
	{
		int k = 0;
		for (char c = 'A'; c <= 'Z'; c++)
		{
			BASE64_CHARS[k++] = c;
		}
		for (char c = 'a'; c <= 'z'; c++)
		{
			BASE64_CHARS[k++] = c;
		}
		for (char c = '0'; c <= '9'; c++)
		{
			BASE64_CHARS[k++] = c;
		}
		BASE64_CHARS[k++] = '+';
		BASE64_CHARS[k++] = '/';
		for (k = 0; k < BASE64_INDEX.length; k++)
		{
			BASE64_INDEX[k] = -1;
		}
		for (k = 0; k < 64; k++)
		{
			BASE64_INDEX[BASE64_CHARS[k]] = (byte) k;
		}
	}

	private Base64BinaryType()
	{
	}

	@Override
	Object readValue(XMLStreamReader stream, char[] buffer, RightNowFieldMetadata field) throws XMLStreamException
	{
		return null;
	}

	@Override
	public int parseRecords(RightNowSession schema, RightNowFieldMetadata field, char[] buffer, int p, int end, List<Object> records,
			int row) throws SchemaException
	{
		BinaryValue value = null;
		// len is the field's character count from p up to the next separator; 0 means an empty
		// field, which is stored as null.
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// The field is copied to a fresh array because decodeBase64 reads from index 0.
			value = new BinaryValue(decodeBase64(Arrays.copyOfRange(buffer, p, p + len), len), false);
		}
		records.set(row, value);
		p += len;
		// The return value is the number of characters consumed, and it counts a trailing comma so
		// the caller lands on the next field; a four-character field followed by a comma returns
		// 5.
		if (p < end && buffer[p] == ',')
		{
			return len + 1;
		}
		return len;
	}

	public static byte[] decodeBase64(char[] inBuffer, int inLength) throws SchemaException
	{
		// The input length must be a multiple of 4 including padding; otherwise the error from
		// ErrorFactory.staleError() is thrown.
		if ((inLength % 4) != 0)
		{
			throw ErrorFactory.staleError();
		}

		// Strip terminal '=' valued bytes
		while ((inLength > 0) && (inBuffer[inLength - 1] == '='))
		{
			inLength--;
		}

		// Create a byte array of the right size
		final int outLength = (inLength * 3) / 4;
		final byte[] outBuffer = new byte[outLength];

		int outPos = 0;
		for (int inPos = 0; inPos < inLength;)
		{
			char cx = inBuffer[inPos++];
			char cy = inBuffer[inPos++];
			// When the last group is short because its padding was stripped, the missing chars
			// default to 'A'. 'A' maps to 0, so it adds no bits to the bytes that are kept.
			char cz = (inPos < inLength) ? inBuffer[inPos++] : 'A';
			char cw = (inPos < inLength) ? inBuffer[inPos++] : 'A';
			// Chars above 0x7f would index past the 128-entry table, so they are rejected first;
			// after that, any char outside the alphabet gives -1 below.
			if ((cx > 0x007f) || (cy > 0x007f) || (cz > 0x007f) || (cw > 0x007f))
			{
				throw ErrorFactory.retryError();
			}
			byte bx = BASE64_INDEX[cx];
			byte by = BASE64_INDEX[cy];
			byte bz = BASE64_INDEX[cz];
			byte bw = BASE64_INDEX[cw];
			if ((bx < 0) || (by < 0) || (bz < 0) || (bw < 0))
			{
				throw ErrorFactory.retryError();
			}

			// x:xxxxyy y:yyyyzz z:zzwwww
			int b1 = (bx << 2) | (by >>> 4);
			int b2 = ((by & 0x0f) << 4) | (bz >>> 2);
			int b3 = ((bz & 0x03) << 6) | bw;

			outBuffer[outPos++] = (byte) b1;
			// The second and third bytes of a group are written only while room remains, so a
			// padded last group emits just 1 or 2 bytes.
			if (outPos < outLength)
			{
				outBuffer[outPos++] = (byte) b2;
			}
			if (outPos < outLength)
			{
				outBuffer[outPos++] = (byte) b3;
			}
		}
		return outBuffer;
	}

	public static char[] encodeBase64(byte[] inBuffer, int inLength)
	{
		// outLength counts the non-padding chars: 1 input byte gives (4+2)/3 = 2, 2 bytes give 3,
		// and 3 bytes give 4. The array itself is rounded up to whole 4-char groups.
		final int outLength = ((inLength << 2) + 2) / 3;
		final char[] outBuffer = new char[((inLength + 2) / 3) << 2];

		int outPos = 0;
		for (int inPos = 0; inPos < inLength;)
		{
			// Masking with 0xff turns signed bytes into 0..255 so the shifts below pull in no sign
			// bits; missing trailing bytes count as 0.
			int bx = inBuffer[inPos++] & 0x00ff;
			int by = (inPos < inLength) ? inBuffer[inPos++] & 0x00ff : 0;
			int bz = (inPos < inLength) ? inBuffer[inPos++] & 0xff : 0;

			// x:xxxxyy y:yyyyzz z:zzwwww
			int cx = (bx >>> 2);
			int cy = ((bx & 0x03) << 4) | (by >>> 4);
			int cz = ((by & 0x0f) << 2) | (bz >>> 6);
			int cw = bz & 0x3f;

			outBuffer[outPos++] = BASE64_CHARS[cx];
			outBuffer[outPos++] = BASE64_CHARS[cy];
			// Positions at or past outLength become '=' padding, so one input byte yields two
			// alphabet chars followed by '=='.
			outBuffer[outPos] = (outPos < outLength) ? BASE64_CHARS[cz] : '=';
			outPos++;
			outBuffer[outPos] = (outPos < outLength) ? BASE64_CHARS[cw] : '=';
			outPos++;
		}
		return outBuffer;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			// Accepts either a BinaryValue or a raw byte array; any other type fails the cast.
			byte[] rawData = value instanceof BinaryValue ? ((BinaryValue) value).getBytes() : (byte[]) value;
			final char[] encodedData = encodeBase64(rawData, rawData.length);
			final String base64 = new String(encodedData);
			output.writeStartElement("ns2", "Base64BinaryValue", "urn:generic.ws.rightnow.com/v1_4");
			output.writeCharacters(base64);
			output.writeEndElement();
		}
		else
		{
			// A null value is written as xsi:nil on the element the caller has open, which StAX
			// allows only while that start tag is still open.
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}

}

/*
 * Converts date-only field values for the RightNow SOAP adapter through one shared INSTANCE.
 * DateParser parses the incoming text, and NumberFactory turns the result into a java.sql.Date.
 * Outgoing values are formatted as yyyy-MM-dd for filter strings and DateValue elements. All
 * callers share the static formatter, and it is used only under a lock on itself.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.DateParser;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.store.NumberFactory;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class DateType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new DateType();
	/**
	 * No time zone is set, so formatting uses the JVM default zone, unlike the GMT formatter used
	 * for date-times.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private DateType()
	{
	}

	@Override
	public void appendValue(StringBuilder filter, Object value) throws SchemaException
	{
		// The lock is needed because SimpleDateFormat is not safe for concurrent use; the result
		// is wrapped in single quotes for the filter.
		synchronized (dateFormat)
		{
			String dateStr = dateFormat.format(value);
			filter.append("'" + dateStr + "'");
		}
	}

	public static String formatDate(Object value) throws SchemaException
	{
		synchronized (dateFormat)
		{
			return dateFormat.format(value);
		}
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
		Date value = null;
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// The text goes to DateParser, and the parsed time in milliseconds becomes the stored
			// date; an empty field stays null.
			value = NumberFactory.toDate(DateParser.parse(new String(buffer, p, len)).getTime());
		}
		records.set(row, value);
		p += len;
		// Returns the number of characters consumed, plus one when a comma ends the field.
		if (p < end && buffer[p] == ',')
		{
			return len + 1;
		}
		return len;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			// Uses the same locked formatter, so the element text has no time part.
			String dateString = formatDate(value);
			output.writeStartElement("ns2", "DateValue", "urn:generic.ws.rightnow.com/v1_4");
			output.writeCharacters(dateString);
			output.writeEndElement();
		}
		else
		{
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}

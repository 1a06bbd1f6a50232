/*
 * Converts date-time field values for the RightNow SOAP adapter through one shared INSTANCE.
 * parseRecords parses an XML Schema dateTime string from a comma-separated buffer into a
 * millisecond Timestamp, using a DatatypeFactory held by the instance. appendValue, formatDateTime
 * and writeSoapValue all render values through one static GMT formatter at second precision.
 * Because every caller shares that formatter, each format call holds a lock on the formatter
 * itself.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.DataType;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap.RequestContext;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class DateTimeType extends AbstractSoapValueCodec
{
	// Revision keyword
	static String revision = "$Revision$";

	public static final AbstractSoapValueCodec INSTANCE = new DateTimeType();

	/**
	 * Created once in the constructor and used by parseRecords to parse the incoming text.
	 */
	private DatatypeFactory xmlFactory;

	/**
	 * Output has second precision and a literal Z; the static block sets the formatter's zone to
	 * GMT so that the Z holds.
	 */
	private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static
	{
		DateTimeType.dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private DateTimeType()
	{
		try
		{
			// The constructor runs while the class initialises INSTANCE, so a factory failure here
			// surfaces as a RuntimeException that carries only the cause's message.
			xmlFactory = DatatypeFactory.newInstance();
		}
		catch (final DatatypeConfigurationException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	Object readValue(XMLStreamReader stream, char[] buffer, RightNowFieldMetadata field) throws XMLStreamException
	{
		return null;
	}

	public static String formatMillis(long value)
	{
		Timestamp currTimestamp = new Timestamp(value);
		// Builds its own formatter on each call, so it needs no lock; unlike the shared formatter,
		// it keeps milliseconds.
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(currTimestamp);
	}

	@Override
	public void appendValue(StringBuilder filter, Object value) throws SchemaException
	{
		// SimpleDateFormat changes internal state while formatting, so the shared instance is
		// locked for each use.
		synchronized (dateTimeFormat)
		{
			String dateStr = dateTimeFormat.format(value);
			// The formatted text is wrapped in single quotes for the filter, in the shape
			// 'yyyy-MM-ddTHH:mm:ssZ'.
			filter.append("'" + dateStr + "'");
		}
	}

	public static String formatDateTime(Object value) throws SchemaException
	{
		synchronized (dateTimeFormat)
		{
			return dateTimeFormat.format(value);
		}
	}

	@Override
	public int parseRecords(RightNowSession schema, RightNowFieldMetadata field, char[] buffer, int p, int end, List<Object> records,
			int row)
	{
		Timestamp value = null;
		int len = indexOfSeparator(buffer, p, end);
		if (len > 0)
		{
			// Timestamp (MilliSecond) Precision
			String dateStr = new String(buffer, p, len);
			// The XML datatype factory parses the lexical form; text that is not a valid dateTime
			// throws IllegalArgumentException out of this method.
			GregorianCalendar cal = xmlFactory.newXMLGregorianCalendar(dateStr).toGregorianCalendar();
			long millis = cal.getTimeInMillis();
			value = new Timestamp(millis);
		}

		records.set(row, value);
		p += len;
		// This method bumps len instead of returning early, but the count is the same: the field
		// length, plus one for a trailing comma.
		if (p < end && buffer[p] == ',')
		{
			len++;
		}
		return len;
	}

	@Override
	public void writeSoapValue(Object value, XMLStreamWriter output, RequestContext context, DataType type)
			throws XMLStreamException, SchemaException
	{
		if (value != null)
		{
			String dateString = formatDateTime(value);
			output.writeStartElement("ns2", "DateTimeValue", "urn:generic.ws.rightnow.com/v1_4");
			output.writeCharacters(dateString);
			output.writeEndElement();
		}
		else
		{
			output.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "nil", "true");
		}
	}
}

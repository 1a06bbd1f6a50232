package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.storageapi;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.SessionContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.result.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.NativeType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.OffsetTimestamp;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This class is derived from ResultSetBase which represents a result set.
 * Some methods need to be overridden to support the particular structure and behavior of the
 * Google BigQuery StorageApi.
 *
 */
public class StorageApiResultSet extends ResultSetBase {

	private Schema schema = null;
	private ResultMetadata resultMetadata = null;
	private List<Object> rowValues = new ArrayList<Object>();
	private RowQueueReader reader = null;
	private Future<?> future = null;	
	int count = 0;

	/**
	 * Constructor .
	 * @param connconfig the connection configuration.
	 */
	public StorageApiResultSet(ConnectionConfig connconfig) {
		super(connconfig);
	}

	/**
	 * Waits until a row is queued or the reader has finished.
	 *
	 * @return true if there is a row to read
	 */
	@Override
	public boolean read() {
		while (reader.getQueue().isEmpty() && !future.isDone()) {
			// spin and wait for either the queue to have at least one row or the future to be done
		}
		// No row is removed here; the next getData takes it. Calling read twice without getData
		// does not skip a row.
		rowValues.clear();
		if (reader.getQueue().isEmpty()) {
			try {
				future.get();
			} catch (ExecutionException e) {
				throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// This returns false only after the reader task is done and every queued row has been
		// taken.
		return !reader.getQueue().isEmpty();
	}

	/**
	 * Return the value at the specified column index in the current row of data.
	 * @param columnIndex value was requested for (zero-based).
	 * @return the data value requested.
	 */
	@Override
	public Object getData(int columnIndex) {
		Object o = null;
		// Only the first column access after read takes a record. Later columns of the same row
		// are served from rowValues.
		if (rowValues.isEmpty() && !reader.getQueue().isEmpty()) {
			GenericRecord record = reader.takeRecord();
			if (record != null) {
				for (int i = 0; i < resultMetadata.columnInfo.getColumnCount(); i++) {
					// Values are fetched by position but the field is looked up by name. This
					// assumes the metadata column order matches the Avro field order. The field is
					// used only for decimal conversion.
					Schema.Field column = schema.getField(resultMetadata.columnInfo.columnNames[i]);
					o = convertValue(record.get(i), resultMetadata.columnInfo.columnTypes[i], column);
					rowValues.add(o);
				}
			}
		}
		// If no record was available, rowValues is empty and this throws
		// IndexOutOfBoundsException.
		return rowValues.get(columnIndex);
	}
	
	/**
	 * Close the result set.
	 */
	@Override
	public void close() {
		_closed = true;
		if (future != null) {
			future.cancel(true);
			reader.cancel();
		}
	}

	/**
	 * Set the schema.
	 * @param schema the schema
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
	}
	
	/**
	 * @return Metadata associated with the result set.
	 */
	public ResultMetadata getResultMetadata() {
		return resultMetadata;
	}

	/**
	 * @param resultMetadata Metadata to be associated with the result set.
	 */
	public void setResultMetadata(ResultMetadata resultMetadata) {
		this.resultMetadata = resultMetadata;
	}

	/**
	 * @param reader The RowQueueReader responsible for reading rows from the table.
	 */
	public void setReader(RowQueueReader reader) {
		this.reader = reader;
	}
	
	/**
	 * @param future The Future of the running reader task
	 */
	public void setFuture(Future<?> future) {
		this.future = future;
	}
	
	/**
	 * Convert a given value of a specified type from a source representation into a target representation.
	 * @param value The value to be converted.
	 * @param nativeType The source type from which to convert.
	 * @param innerField The column associated with the field
	 * @return The resulting converted value.
	 */
	public Object convertValue(Object value, NativeType nativeType, Schema.Field innerField) {
		Object retValue = null;
		if (value == null) {
			return null;
		}
		// Native types 10 and 11 become JSON text whatever their JDBC type is.
		switch (nativeType.getNativeTypeId()) {
		case 10: {
			// array of records
			retValue = toJsonValue(value, Schema.Type.ARRAY, new StringBuilder());
			break;
		}
		case 11: {
			// record structure
			retValue = toJsonValue(value, Schema.Type.RECORD, new StringBuilder());
			break;
		}
		default:
		{
			switch (nativeType.getJdbcType()) {
			case Types.BOOLEAN: {
				// BOOL type
				retValue = Boolean.valueOf(value.toString());
				break;
			}

			case Types.BIGINT: {
				retValue = Long.valueOf(value.toString());
				break;
			}
			case Types.DOUBLE: {
				double dv = Double.valueOf(value.toString());
				retValue = dv;
				break;
			}
			case Types.NUMERIC:
			case Types.DECIMAL: {
				BigDecimal dec = null;
				Conversions.DecimalConversion decimalConversion = new Conversions.DecimalConversion();
				LogicalTypes.Decimal decimalType = LogicalTypes.decimal(nativeType.getPrecision(), nativeType.getScale());
				ByteBuffer bb = (ByteBuffer)value;
				// fromBytes reads from the buffer's current position. Rewinding makes sure the
				// whole unscaled value is read.
				bb.position(0);
				dec = decimalConversion.fromBytes(bb, innerField.schema(), decimalType);
				retValue = dec;
				break;
			}

			case Types.VARBINARY:
			case Types.BINARY: {
				// array() returns the entire backing array, so this expects the buffer to wrap
				// exactly the value's bytes.
				byte[] bytes = ((ByteBuffer)value).array();
				BinaryValue res = new BinaryValue(bytes, false);				
				retValue = res;
				break;
			}
			case Types.DATE: {
				// days since epoch
				long millis = Long.parseLong(value.toString()) * 86400000L;
				DateTimeValue dts = DateTimeValue.fromMillis(millis);
				retValue = dts;
				break;
			}

			case Types.TIME: {
				// The value is microseconds since midnight. For example, 45,296,000,000 µs
				// (12:34:56) becomes 45,296,000 ms.
				long millis = Long.parseLong(value.toString()) / 1000;
				DateTimeValue dts = DateTimeValue.timeFromMillis(millis);
				retValue = dts;
				break;
			}

			case Types.TIMESTAMP: {
				if (nativeType.getNativeTypeId() == 6) {
					// timestamp came in as string
					// replace 'T' separator with ' ' such that it is a valid JDBC timestamp
					String ts = value.toString().replace('T', ' ');
					// This changes the JVM-wide default time zone, which Timestamp.valueOf uses to
					// read the string.
					TimeZone.setDefault(StringUtils.TIME_ZONE);
					DateTimeValue dts = DateTimeValue.fromMillis(Timestamp.valueOf(ts).getTime());
					retValue = dts;
				}
				else {
					// The value is microseconds since the epoch, and integer division drops the
					// sub-millisecond part. For example, 1,700,000,000,123,456 µs becomes
					// 1,700,000,000,123 ms, which is 1,700,000,000 s plus 123 ms.
					long millis = (Long.parseLong(value.toString())) / 1000;
					int milli = (int)(millis % 1000);
					long theTime = (millis - (long)milli) / 1000;
					// For pre-epoch times the remainder is negative, so a second is borrowed. For
					// example, -1500 ms gives -1 s and -500 ms, then -2 s and 500 ms.
					if (milli < 0) {
						milli += 1000;
						theTime--;
					}
					int offset = 0;
					SessionContext sess = SessionContext.getCurrent();
					if (sess != null) {
						// the looked-up offset is not applied
						sess.calendar.getTimeZone().getOffset(millis);
					}
					// Milliseconds are turned into nanoseconds here, for example 123 ms becomes
					// 123,000,000 ns.
					OffsetTimestamp dts = new OffsetTimestamp(theTime, (milli * 1000 * 1000), (offset/1000));
					retValue = dts;
				}
				break;
			}

			default: {
				// All other types, including Avro strings, are returned as their string form.
				retValue = value.toString();
			} 
			}
		}
		}
		return retValue;
	}

	private String toJsonValue(Object value, Schema.Type schemaType, StringBuilder sb) {
		// Every value is wrapped as {"v":...}, with records as {"f":[...]}, matching the row shape
		// of BigQuery's JSON API.
		sb.append("{\"v\":");
		if (schemaType == Schema.Type.ARRAY) {
			arrayToJson((GenericArray<?>) value, sb);
		}
		else if (schemaType == Schema.Type.RECORD && value != null) {
			recordToJson((IndexedRecord) value, sb);
		}		
		else if (value != null) {
			JsonStringEncoder encoder = JsonStringEncoder.getInstance();
			sb.append('"');
			// Scalars are always written as JSON strings, escaped so quotes and control characters
			// stay valid.
			sb.append(encoder.quoteAsString(value.toString()));
			sb.append('"');
		}
		else {
			sb.append("null");            
		}
		sb.append('}');

		return sb.toString();
	}

	/**
	 * Handles BQ Array types. 
	 * @param result the array value
	 * @param sb the builder to append the JSON to
	 * @return the builder's content
	 */
	private String arrayToJson(Object result, StringBuilder sb) {
		GenericArray<?> data = (GenericArray<?>) result;

		sb.append('[');
		int i = 0;
		Schema.Type elementType = data.getSchema().getElementType().getType();

		for (Object o : data) {
			if (o != null) {
				toJsonValue(o, elementType, sb);

			}

			i++;
			// A comma goes after every element except the last, counted against the array size.
			if (i < data.size()) {
				sb.append(',');
			}
		}
		sb.append(']');

		return sb.toString();
	}

	/**
	 * Handles BQ Record types (Struct)
	 * @param result the record value
	 * @param sb the builder to append the JSON to
	 * @return the builder's content
	 */
	private String recordToJson(IndexedRecord result, StringBuilder sb) {
		sb.append("{\"f\":[");

		for (int i = 0, len= result.getSchema().getFields().size(); i < len; i++) {
			Schema elementSchema = result.getSchema().getFields().get(i).schema();			
			// For a nullable field, which is a union of NULL and one type, this writes exactly one
			// value.
			if (elementSchema.getType() == Schema.Type.UNION) {				
				// Write the field for each non-NULL type of the union.
				for (Schema e : elementSchema.getTypes()) {
					Schema.Type currentType = e.getType();
					if (currentType != Schema.Type.NULL) {
						toJsonValue(result.get(i), currentType, sb);						
					}
				}
			}
			else {				
				toJsonValue(result.get(i), elementSchema.getType(), sb);
			}			
			if (i < len-1) {
				sb.append(',');
			}
		}

		sb.append("]}");

		return sb.toString();
	}
}

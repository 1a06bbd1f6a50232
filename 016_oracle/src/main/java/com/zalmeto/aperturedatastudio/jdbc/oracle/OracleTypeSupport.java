/*
 * Encodes array, struct and scalar values into bytes through a ByteWriter at given offsets, each
 * method returning the bytes it wrote. writeObject is the entry point: arrays go to writeArray,
 * structs to writeStruct, and both call writeValue for each element, which recurses back into them
 * for nested arrays and structs. A header reserves a four-byte zero length slot that writeLengthAt
 * fills only after the contents are written, since only then is the length known.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.NumberBuffer;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ByteWriter;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

public class OracleTypeSupport {
	private static String footprint = "$Revision$"; //$NON-NLS-1$

	/**
	 * Lengths up to 250 take one byte; longer ones take 0xFE and four big-endian bytes, so 300
	 * writes FE 00 00 01 2C and returns 5.
	 */
	public static int writeLength(ByteWriter w, int offset, int length)
			throws ConversionException {
		if (length <= 250) {
			w.writeByte(offset, (byte) length);
			return 1;
		} else {
			w.writeByte(offset, (byte) 0xFE);
			w.writeByte(offset + 1, (byte) (length >> 24));
			w.writeByte(offset + 2, (byte) (length >> 16));
			w.writeByte(offset + 3, (byte) (length >> 8));
			w.writeByte(offset + 4, (byte) length);
			return 5;
		}

	}

	static final byte[] NULL_LENGTH_BYTES = { 0, 0, 0, 0 };

	/**
	 * top decides whether a struct gets its own 0xFE prefix and length slot; arrays always get
	 * one, and scalars return their length prefix plus payload.
	 */
	public static int writeValue(OracleTypeDescription type,
			DataValue dataHandler, ByteWriter w, int offset,
			OracleImplStatement stmt, boolean top) throws SQLException,
			ConversionException {
		int len;
		int bSize = 0;

		byte[] bytes = null;
		len = 0;

		/*
		 * if we have encountered an array update the databuffer with the
		 * array bytes
		 */
		if (type.isArray) {

			// The array body starts after the 0xFE and four-byte slot, so the slot receives the
			// body length and the total is that plus 5.
			w.writeByte(offset, (byte) 0xFE);
			w.writeBytes(offset + 1, NULL_LENGTH_BYTES);
			len = writeArray((OracleBaseDataArray) dataHandler, w, offset + 5,
					stmt);

			writeLengthAt(w, offset + 1, len);

			bSize = len + 5;
			len = bSize;
		} else if( type.isStruct ) {
			if( top ) {
				w.writeByte(offset, (byte) 0xFE);
				w.writeBytes(offset + 1, NULL_LENGTH_BYTES);
				// Moving offset past the prefix means offset - 4 later points back at the slot
				// just after 0xFE.
				offset += 5;
			}
			len = writeStruct((OracleBaseDataStruct) dataHandler, w, offset,
					stmt,
					top);
			if( top ) {
				bSize = len + 5;
				writeLengthAt(w, offset - 4, len);
			} else {
				bSize = len;
			}
			len = bSize;
		} else {
		
			OracleTypeElement top_element = (OracleTypeElement) type;

			switch (top_element.typeCode) {

			// The number is encoded into a 22-byte scratch buffer, then copied after its
			// writeLength prefix.
			case 6:
				bytes = new byte[22];
				len = OracleVNU.encode(bytes, 0, dataHandler
						.getNumber(stmt.context.exceptions),
						stmt.implConn,
						stmt.context.exceptions);

				bSize = writeLength(w, offset,
						len);
				w.copyBytes(offset + bSize, bytes, 0, len);
				return len + bSize;

			// Builds a CLOB from the string in the national or database charset per isNational and
			// writes its locator bytes; len is still 0 here, so offset + len equals offset.
			case 112:
				boolean isNChar = top_element.isNational;
				short charsetId = isNChar ? stmt.implConn.nationalCharsetId
						: stmt.implConn.databaseCharsetId;
				String s = dataHandler
						.getString(top_element.charsetForm,
								stmt.context.exceptions);
				OracleImplClob clob = new OracleImplClob(
						stmt, null, charsetId,
						isNChar, s, null);

				bytes = clob.locator.getData();
				bSize = writeLength(w, offset + len,
						bytes.length);
				w.copyBytes(offset + bSize, bytes, 0, bytes.length);
				return bytes.length + bSize;

			case 113:
				byte[] blobData = dataHandler.getBytes(
						top_element.charsetForm,
						stmt.context.exceptions);
				bytes = new OracleImplBlob(stmt, null, blobData).locator
						.getData();
				bSize = writeLength(w, offset, bytes.length);
				w.copyBytes(offset + bSize, bytes, 0, bytes.length);
				return bytes.length + bSize;

			// Text is encoded with the element's converter and written behind a length prefix.
			case 1:
			case 96:

				byte[] bVal = top_element.converter
						.encode(dataHandler.getString(
								top_element.charsetForm,
								stmt.context.exceptions));
				bSize = writeLength(w, offset, bVal.length);
				w.copyBytes(offset + bSize, bVal, 0, bVal.length);
				return bSize + bVal.length;
			case 23:

				bytes = dataHandler.getBytes(-1, stmt.context.exceptions);

				bSize = writeLength(w, offset, bytes.length);
				w.copyBytes(offset + bSize, bytes, 0, bytes.length);
				return bytes.length + bSize;

			// No writeLength here: a fixed five-byte prefix 1,0,0,0,4 comes first, the same one
			// writeStruct uses for XML text.
			case 109:
				String tmp = dataHandler.getString(
						top_element.charsetForm,
						stmt.context.exceptions);
				byte[] bs = top_element.converter
						.encode(tmp);
				w.writeByte(offset++, (byte) 1);
				w.writeByte(offset++, (byte) 0);
				w.writeByte(offset++, (byte) 0);
				w.writeByte(offset++, (byte) 0);
				w.writeByte(offset++, (byte) 4);
				w.copyBytes(offset, bs, 0, bs.length);
				return bs.length + 5;

			case 12:
			case 180:
				// Byte 0 is kept free for the length written after the switch, so encoders start
				// at index 1; nanoseconds are added only when positive and the scale is above 0.
				bytes = new byte[12];
				NumberBuffer ts = dataHandler.getTimestamp(93,
						stmt.context.exceptions);
				len = OracleUtility.encodeTimestamp(ts, bytes, 1);
				{
					int nanos = 0;
					if ((nanos = ts.getNanos()) > 0
							&& top_element.scale > 0) {
						len += OracleUtility.encodeNanos(nanos, bytes, len + 1);
					}
				}

				break;
			case 100:
				bytes = new byte[5];
				len = OracleUtility.encodeFloat(dataHandler
						.getFloat(stmt.context.exceptions),
						bytes, 1);
				break;

			case 101:
				bytes = new byte[9];
				len = OracleUtility.encodeDouble(dataHandler
						.getDouble(stmt.context.exceptions),
						bytes, 1);
				break;

			case 181:
				bytes = new byte[14];
				OracleImplConnection con = (OracleImplConnection) stmt.ownerConnection;
				// A value reporting type 93 (java.sql.Types.TIMESTAMP) is moved into the
				// connection's time zone; for type 181 nanoseconds are always encoded here, and
				// the zone goes into bytes 12 and 13.
				if (dataHandler
						.getType() == 93) {
					NumberBuffer nb = con.toTimeZoneTimestamp(dataHandler
							.getTimestamp(93,
									stmt.context.exceptions));
					len = OracleUtility.encodeTimestamp(nb, bytes, 1);

					// bSize briefly holds the nanosecond value, not a size.
					if (((bSize = nb.getNanos()) > 0 && top_element.scale > 0)
							|| top_element.typeCode == 181) {
						len += OracleUtility.encodeNanos(bSize, bytes, len + 1);
					}
					if (top_element.typeCode == 181) {
						// The zone hour is stored as 20 + offset and the minutes as 60 + offset,
						// so +2:30 gives 22 and 90, as for a zone given in the text.
						bytes[12] = (byte) (20 + con.getTimeZoneHourOffset());
						bytes[13] = (byte) (60 + con.getTimeZoneMinuteOffset());
						len += 2;
					}
				} else {

					// Otherwise the text is parsed for its own zone, whose hour and minute go
					// right after the nanoseconds, each biased the same way as above.
					String str = dataHandler
							.getString(-1,
									stmt.context.exceptions);

					int[] timeZoneInfo = new int[2];

					NumberBuffer buf1 = con.parseTimestampWithZone(str,
							timeZoneInfo);

					len = OracleUtility.encodeTimestamp(buf1, bytes, 1);

					bSize = len
							+ OracleUtility.encodeNanos(buf1.getNanos(), bytes, len + 1);

					bytes[bSize++ + 1] = (byte) (20 + timeZoneInfo[0]);
					bytes[bSize++ + 1] = (byte) (60 + timeZoneInfo[1]);
					len = bSize;

				}
				break;

			case 231:
				bytes = new byte[14];
				con = (OracleImplConnection) stmt.ownerConnection;

				NumberBuffer nb = dataHandler.getTimestamp(93,
						stmt.context.exceptions);

				// Converted to the connection's local time; nanoseconds are always encoded, even
				// when zero.
				NumberBuffer nb1 = con.toLocalTimestamp(nb);

				len = OracleUtility.encodeTimestamp(nb1, bytes, 1);

				bSize = len + OracleUtility.encodeNanos(nb1.getNanos(), bytes, len + 1);
				len = bSize;
				break;

			default:
				System.out.println("Unhandled type:"
						+ top_element.typeCode);
				throw new SQLException("Unhandled type:"
						+ top_element.typeCode);
			}

			// Stores the payload length in byte 0, then counts that byte too; an encoder returning
			// 7 gives bytes[0] = 7, copies 8 bytes and returns 8.
			bytes[0] = (byte) (len++);
			w.copyBytes(offset, bytes, 0, len);
		}

		
		return len;
	}

	/**
	 * Writes the header 0x88 0x01 0xFE, a length slot, then 1,1,0, the element count via
	 * writeLength and each element; a null element is the single byte 0xFF. The slot gets the
	 * total from a_offset, header included, so an empty array writes 11 bytes and stores 11.
	 */
	public static int writeArray(OracleBaseDataArray a_array,
			ByteWriter w, int a_offset,
			OracleImplStatement a_stmt)
			throws SQLException, ConversionException {
		DataValue handler;
		int hdrOffset = -1;
		/*
		 * array header bytes
		 */
		int offset = a_offset;
		w.writeByte(offset, (byte) (0x88));
		w.writeByte(offset + 1, (byte) (0x01));
		w.writeByte(offset + 2, (byte) (0xFE));
		hdrOffset = offset + 3;
		w.writeBytes(hdrOffset, NULL_LENGTH_BYTES);

		w.writeByte(offset + 7, (byte) 1);
		w.writeByte(offset + 8, (byte) 1);
		w.writeByte(offset + 9, (byte) 0);
		offset = offset + 10;
		offset += writeLength(w, offset, a_array.values.length);
		for (int i = 0; i < a_array.values.length; i++) {
			handler = a_array.values[i];
			// the subvalues of the array are always written as top level entities
			if (handler == null || handler.isNull()) {
				w.writeByte(offset, (byte) (0xFF));
				offset++;
			} else {
				int retLen = writeValue(
						a_array.arrayType.elementType,
						handler, w, offset, a_stmt, true);
				offset += retLen;
			}
		}
		int writeLen = offset - a_offset;
		/* write the length "lng" at the length address */
		writeLengthAt(w, hdrOffset, writeLen);

		return writeLen;
	}

	/**
	 * Overwrites the four zero bytes reserved at a_offset with the final length.
	 */
	public static void writeLengthAt(ByteWriter w, int a_offset, int lng)
			throws ConversionException {
		w.writeInt(a_offset, lng);

	}

	/**
	 * A struct type with no attributes is written as XML text from values[0] and returns at once,
	 * header or not; the XML length byte is the text length plus 8 below 238, else 0xFE and the
	 * length plus 12 as an int. Other structs take an optional 0x84 0x01 0xFE header and slot,
	 * then each attribute in order.
	 */
	public static int writeStruct(OracleBaseDataStruct a_struct,
			ByteWriter w, int a_offset,
			OracleImplStatement a_stmt, boolean a_includeHeader)
			throws SQLException, ConversionException {
		OracleTypeDescription descr;
		int offset = a_offset;
		boolean isXMLType = a_struct.structType.attributes.size() == 0;
		int hdrOffset=0;
		if (a_includeHeader || isXMLType) {
			if( isXMLType ) {
				w.writeByte(offset++, (byte) (0x85));
				w.writeByte(offset++, (byte) (0x01));
				DataValue handler = a_struct.values[0];
				byte[] value = null;
				if (handler != null && !handler.isNull()) {
					String s = handler.getString(-1, a_stmt.context.exceptions);

					value = a_stmt.context.getConnection().getCharsetConverter()
							.encode(s);
					if (value.length < 238) {
						w.writeByte(offset++, (byte) (value.length + 8));

					} else {
						w.writeByte(offset++, (byte) (0xFE));
						w.writeInt(offset, value.length + 12);
						offset += 4;
					}

				} else {
					w.writeByte(offset++, (byte) 9);
				}

				if (value == null) {
					w.writeByte(offset++, (byte) (0xFF));
				} else {
					w.writeByte(offset++, (byte) 1);
					w.writeByte(offset++, (byte) 0);
					w.writeByte(offset++, (byte) 0);
					w.writeByte(offset++, (byte) 0);
					w.writeByte(offset++, (byte) 4);
					w.copyBytes(offset, value, 0, value.length);
					offset += value.length;
				}
				return offset - a_offset;
			} else {
				w.writeByte(offset++, (byte) (0x84));
				w.writeByte(offset++, (byte) (0x01));
				w.writeByte(offset++, (byte) (0xFE));
				hdrOffset = offset;
				w.writeBytes(offset, NULL_LENGTH_BYTES);
				offset += 4;
			}
		}

		// Loops over values and reads attributes at the same index, so attributes needs at least
		// as many entries.
		for (int i = 0; i < a_struct.values.length; i++) {
			descr = (OracleTypeDescription) a_struct.structType.attributes.get(i);

			DataValue handler = a_struct.values[i];

			if (handler == null || handler.isNull()) {
				// A null nested struct is written as 0xFD and any other null as 0xFF.
				if (descr.isStruct) {
					w.writeByte(offset, (byte) (0xFD));

					offset++;
				} else {
					w.writeByte(offset, (byte) (0xFF));
					offset++;
				}

			} else {
				// Passing top=false writes nested structs inline with no 0xFE prefix of their own.
				offset += writeValue(descr, handler, w, offset, a_stmt, false);
			}
		}

		int writeLen = offset - a_offset;
		if (a_includeHeader) {
			writeLengthAt(w, hdrOffset, writeLen);
		}
		return writeLen;
	}

	/**
	 * A null handler writes nothing and returns 0; a struct gets its header unless its owner name
	 * is "XMLTYPE", so ownerName must be non-null, and any other kind of value throws.
	 */
	public static int writeObject(DataValue a_handler, ByteWriter w,
			OracleImplStatement a_stmt) throws ConversionException,
			SQLException {
		int len;
		if (a_handler == null) {
			len = 0;
		} else if (a_handler instanceof OracleBaseDataArray) {

			len = writeArray((OracleBaseDataArray) a_handler, w, 0,
					a_stmt);
		} else if (a_handler instanceof OracleBaseDataStruct) {
			OracleBaseDataStruct struct = (OracleBaseDataStruct) a_handler;
			len = writeStruct(struct, w, 0, a_stmt,
					!(struct.structType.ownerName.equals("XMLTYPE")));
		} else {

			throw new SQLException("Invalid object");
		}
		return len;
	}

}

/*
 * Converts UUIDs between their text form and a 16-byte binary value. Parsing accepts plain UUID
 * text or text wrapped as guid'...', turns it into bytes in big-endian order and wraps them as a
 * binary value. Output reverses that conversion, and the display form adds the guid'...' wrapper
 * back when the column type uses prefixed literals. Malformed text, or a byte array whose length
 * is not 16, surfaces as a field syntax error for the column.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

import java.util.UUID;

public class UuidType extends AbstractValueConverter<BinaryValue> {
	public static final UuidType INSTANCE = new UuidType();

	@Override
	public BinaryValue parseLiteral(Object value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException {
		String val = (String) value;
		// Both a Java null and the literal text null parse to a null value, matching what
		// toDisplayString prints for null.
		if (val == null || val.equals("null")) {
			return null;
		}
		// Strip the guid'...' literal wrapper
		if (val.startsWith("guid'") && val.endsWith("'")) {
			// The prefix is five characters long, so for "guid'abc'" (length 9) substring(5, 8)
			// leaves "abc"; unwrapped text passes through unchanged.
			val = val.substring(5, val.length() - 1);
		}
		byte[] bytes;
		try {
			// UUID.fromString throws IllegalArgumentException on malformed text, which is reported
			// against the already-stripped value.
			bytes = toBytes(val);
		} catch (IllegalArgumentException e) {
			throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, val);
		}
		return ValueConverter.bitFromBytes(bytes);
	}

	@Override
	public Object toObject(BinaryValue value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException {
		try {
			// The stored bytes must number exactly 16, or toUuidString throws and the error
			// message shows the formatted binary instead.
			return toUuidString(value.getBytes());
		} catch (IllegalArgumentException e) {
			throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e,
				ValueFormatter.format(value, 64));
		}
	}

	@Override
	public Object toDisplayString(BinaryValue value, NativeColumn column,
			AbstractPhoenixSession session) throws PhoenixException {
		// Null prints as the text null, which parseLiteral accepts back as null.
		if (value == null) {
			return "null";
		}
		String val;
		try {
			val = toUuidString(value.getBytes());
		} catch (IllegalArgumentException e) {
			throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e,
				ValueFormatter.format(value, 64));
		}
		// Adding the wrapper here keeps the output round-trippable, because parseLiteral strips
		// the same prefix and quote.
		if (column.getType().getFormatting() == AbstractColumnType.PREFIXED_LITERALS) {
			return "guid'" + val + "'";
		}
		return val;
	}

	@Override
	public String toText(BinaryValue value, NativeColumn column, AbstractPhoenixSession session)
			throws PhoenixException {
		// Text output uses the generic binary formatter rather than the hyphenated UUID form.
		return ValueFormatter.format(value, 64);
	}

	/**
	 * Writes big-endian bytes: for 00112233-4455-6677-8899-aabbccddeeff, bytes 0 to 7 are 00 11 22
	 * 33 44 55 66 77 and bytes 8 to 15 are 88 99 aa bb cc dd ee ff.
	 */
	private static byte[] toBytes(String value) throws IllegalArgumentException {
		UUID uuid = UUID.fromString(value);
		byte[] bytes = new byte[16];
		bytes[0] = (byte) (uuid.getMostSignificantBits() >> 56);
		bytes[1] = (byte) (uuid.getMostSignificantBits() >> 48);
		bytes[2] = (byte) (uuid.getMostSignificantBits() >> 40);
		bytes[3] = (byte) (uuid.getMostSignificantBits() >> 32);
		bytes[4] = (byte) (uuid.getMostSignificantBits() >> 24);
		bytes[5] = (byte) (uuid.getMostSignificantBits() >> 16);
		bytes[6] = (byte) (uuid.getMostSignificantBits() >> 8);
		bytes[7] = (byte) uuid.getMostSignificantBits();
		bytes[8] = (byte) (uuid.getLeastSignificantBits() >> 56);
		bytes[9] = (byte) (uuid.getLeastSignificantBits() >> 48);
		bytes[10] = (byte) (uuid.getLeastSignificantBits() >> 40);
		bytes[11] = (byte) (uuid.getLeastSignificantBits() >> 32);
		bytes[12] = (byte) (uuid.getLeastSignificantBits() >> 24);
		bytes[13] = (byte) (uuid.getLeastSignificantBits() >> 16);
		bytes[14] = (byte) (uuid.getLeastSignificantBits() >> 8);
		bytes[15] = (byte) uuid.getLeastSignificantBits();
		return bytes;
	}

	private static String toUuidString(byte[] bytes) throws IllegalArgumentException {
		// Any length other than 16 cannot map onto the two 64-bit halves, so it is rejected before
		// decoding.
		if (bytes.length != 16) {
			throw new IllegalArgumentException();
		}
		// Masking with 0xFFL stops sign extension: byte 0x80 is -128, and without the mask it
		// would set every higher bit of the long.
		long mostSigBits = (bytes[0] & 0xFFL) << 56 |
				(bytes[1] & 0xFFL) << 48 |
				(bytes[2] & 0xFFL) << 40 |
				(bytes[3] & 0xFFL) << 32 |
				(bytes[4] & 0xFFL) << 24 |
				(bytes[5] & 0xFFL) << 16 |
				(bytes[6] & 0xFFL) << 8 |
				(bytes[7] & 0xFFL);
		long leastSigBits = (bytes[8] & 0xFFL) << 56 |
				(bytes[9] & 0xFFL) << 48 |
				(bytes[10] & 0xFFL) << 40 |
				(bytes[11] & 0xFFL) << 32 |
				(bytes[12] & 0xFFL) << 24 |
				(bytes[13] & 0xFFL) << 16 |
				(bytes[14] & 0xFFL) << 8 |
				(bytes[15] & 0xFFL);
		// Rebuilding through UUID gives the standard lowercase, hyphenated 36-character text.
		UUID uuid = new UUID(mostSigBits, leastSigBits);
		return uuid.toString();
	}
}

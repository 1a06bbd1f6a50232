/*
 * Byte view over the range [offset, end) of a shared array, built from a whole array, an explicit
 * range, or a string encoded with StringUtils.CHARSET. Slicing gives a new view over the same
 * array, and getBytes returns that whole array whatever the range.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

public class ByteArraySlice implements ByteSequence {

	private final byte[] bytes;
	private final int offset;
	private final int end;

	public ByteArraySlice(byte[] bytes) {
		this.bytes = bytes;
		this.offset = 0;
		this.end = bytes.length;
	}

	public ByteArraySlice(byte[] bytes, int offset, int end) {
		this.bytes = bytes;
		this.offset = offset;
		this.end = end;
	}

	public ByteArraySlice(String s) {
		this(stringToBytes(s));
	}

	@Override
	public int length() {
		return end - offset;
	}

	@Override
	public byte byteAt(int index) {
		if (index + offset < 0 || index + offset >= end) throw new IndexOutOfBoundsException();
		return bytes[index + offset];
	}

	@Override
	public ByteSequence slice(int start, int stop) {
		// Start and stop are relative to this view, so offset 3 with slice(1, 4) covers array
		// indexes 4 to 6.
		return new ByteArraySlice(bytes, offset + start, offset + stop);
	}

	public byte[] getBytes() {
		return bytes;
	}

	public static byte[] stringToBytes(String s) {
		return s.getBytes(StringUtils.CHARSET);
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types;

import java.util.Arrays;

/**
 * A binary column value.
 */
public class BinaryValue {
	private final byte[] bytes;

	/**
	 * @param copy whether to keep a copy instead of the given array
	 */
	public BinaryValue(byte[] bytes, boolean copy) {
		this.bytes = copy ? bytes.clone() : bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BinaryValue && Arrays.equals(bytes, ((BinaryValue) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}

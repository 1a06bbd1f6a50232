package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * Some bit data based value
 *
 */
public interface BinaryValue {

	public byte[] getBytes();

	public boolean isEmpty();

	public long length();
}

/*
 * Length, indexed byte access and sub-slicing over a byte run.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface ByteSequence {

	public int length();

	public byte byteAt(int index);

	public ByteSequence slice(int start, int end);

}

/*
 * Two-way conversion of T values to and from a stored object or text. Each call takes a format F
 * and a context C and may throw PhoenixException.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

public interface ValueCodec<T, F, C> extends TypeAccessor<T, F, C> {
	public T decode(Object value, F format, C context) throws PhoenixException;

	public Object encode(T value, F format, C context) throws PhoenixException;

	public T decodeText(CharSequence text, F format, C context) throws PhoenixException;

	public String encodeText(T value, F format, C context) throws PhoenixException;
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * A row reader that can be read again after it was closed: reopen starts it over from its first
 * row with the same request, so a query block can fill the same source more than once.
 */
public interface ReopenableReader
{
	void reopen();
}

/*
 * Paging position and size contract; -1 marks an unset value.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

public interface Paging extends RunStats
{
	int offset();
	int count();
	int getTotal();
	
	boolean first();
	default int getUnsetValue() { return -1; };
}

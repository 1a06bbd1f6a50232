/*
 * Three integer flag constants with values 1, 2 and 3.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

public interface ColumnFlags {
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_THREE = 3;
}

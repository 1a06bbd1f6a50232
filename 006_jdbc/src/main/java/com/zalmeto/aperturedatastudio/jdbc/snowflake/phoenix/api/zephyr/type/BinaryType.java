/*
 * Provides one shared instance that reuses the inherited binary handling unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class BinaryType extends BinaryTypeHandler {
	public static final BinaryType INSTANCE = new BinaryType();
}

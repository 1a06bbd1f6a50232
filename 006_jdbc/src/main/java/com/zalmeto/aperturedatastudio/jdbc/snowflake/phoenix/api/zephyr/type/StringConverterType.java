/*
 * Exposes one shared instance of the inherited string value conversion.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class StringConverterType extends StringValueConverter {
	public static final StringConverterType INSTANCE = new StringConverterType();
}

/*
 * Exposes one shared instance of the inherited string type behaviour.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class BasicStringType extends StringType {
	public static final BasicStringType INSTANCE = new BasicStringType();
}

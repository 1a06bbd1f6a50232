/*
 * A further shared singleton over the inherited string type, adding no behaviour.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

public class SimpleStringType extends StringType {
	public static final SimpleStringType INSTANCE = new SimpleStringType();
}

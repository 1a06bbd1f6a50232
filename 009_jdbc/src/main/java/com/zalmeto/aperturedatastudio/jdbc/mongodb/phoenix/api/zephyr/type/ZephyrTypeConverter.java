package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance for LONGVARBINARY columns; keeps BytesType's behaviour and adds no members.
 */
public class ZephyrTypeConverter extends BytesType
{
	public static final ZephyrTypeConverter TYPE = new ZephyrTypeConverter();
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance for LONGVARCHAR columns; keeps StringConverter's behaviour and adds no members.
 */
public class ZephyrNumberConverter extends StringConverter
{
	public static final ZephyrNumberConverter NUMBER = new ZephyrNumberConverter();
}

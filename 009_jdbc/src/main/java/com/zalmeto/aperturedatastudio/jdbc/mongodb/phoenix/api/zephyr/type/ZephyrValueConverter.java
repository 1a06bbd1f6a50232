package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance for LONGSTRING columns; keeps StringConverter's behaviour and adds no members.
 */
public class ZephyrValueConverter extends StringConverter
{
	public static final ZephyrValueConverter VALUE = new ZephyrValueConverter();
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance for JSON text columns; keeps StringConverter's behaviour and adds no members.
 * Callers tell JSON columns apart by comparing an accessor with DEFAULT.
 */
public class DefaultZephyrConverter extends StringConverter
{
	public static final DefaultZephyrConverter DEFAULT = new DefaultZephyrConverter();
}

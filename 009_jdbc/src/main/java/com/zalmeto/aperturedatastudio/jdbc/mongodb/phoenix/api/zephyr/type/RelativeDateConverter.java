package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type;

/**
 * Shared instance for FUNGIBLEDATE date columns; keeps DateType's behaviour and adds no members.
 */
public class RelativeDateConverter extends DateType
{
	public static final RelativeDateConverter RELATIVE_DATE = new RelativeDateConverter();
}

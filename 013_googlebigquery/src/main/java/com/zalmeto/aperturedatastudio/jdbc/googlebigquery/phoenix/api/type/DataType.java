package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type;

/**
 * Types of parsed data values.
 */
public enum DataType {
	String, Boolean, Integer, Long, Double, Decimal
}

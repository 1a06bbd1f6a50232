package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * A field as seen by value conversion.
 */
public interface MetaField {
	String getName();
}

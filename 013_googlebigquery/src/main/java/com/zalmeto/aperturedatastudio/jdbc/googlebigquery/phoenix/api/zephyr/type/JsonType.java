package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type;

/**
 * How a column's value appears in JSON. RAW values are kept as JSON text; HEX values are
 * hex-encoded JSON written apart from the document.
 */
public enum JsonType {
	VALUE, ARRAY, OBJECT, RAW, HEX
}

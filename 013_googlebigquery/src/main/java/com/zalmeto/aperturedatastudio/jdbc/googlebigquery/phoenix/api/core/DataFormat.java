package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * Formats of HTTP response content.
 */
public enum DataFormat {
	JSON, XML, CSV, TEXT, MAP, EMPTY
}

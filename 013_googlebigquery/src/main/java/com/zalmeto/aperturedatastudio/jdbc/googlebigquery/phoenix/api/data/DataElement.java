package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DataType;

/**
 * A named value read from structured data.
 */
public class DataElement {
	private final String name;
	private final DataType type;
	private final Object value;

	public DataElement(String name, DataType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type;

/**
 * The JSON form of a column's native type.
 */
public class NativeJsonType {
	private final String name;
	private final JsonType jsonType;

	public NativeJsonType(String name, JsonType jsonType) {
		this.name = name;
		this.jsonType = jsonType;
	}

	public String getName() {
		return name;
	}

	public JsonType getJsonType() {
		return jsonType;
	}

	public boolean isArray() {
		return jsonType == JsonType.ARRAY;
	}

	public boolean isObject() {
		return jsonType == JsonType.OBJECT;
	}

	public boolean isHexJson() {
		return jsonType == JsonType.HEX;
	}
}

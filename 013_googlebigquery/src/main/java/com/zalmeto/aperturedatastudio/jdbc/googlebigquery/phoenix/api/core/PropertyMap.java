package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Settings of a data source by name, such as "orders*pagesize" or "orders.id".
 */
public class PropertyMap {
	private final Map<String, String> values = new LinkedHashMap<>();

	public void put(String name, String value) {
		values.put(name, value);
	}

	public String get(String name) {
		return values.get(name);
	}

	public String get(String name, String defaultValue) {
		String v = values.get(name);
		return v == null ? defaultValue : v;
	}

	public Set<Map.Entry<String, String>> entrySet() {
		return values.entrySet();
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.portal.impl.props;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Connection options by case-insensitive name. A missing option reads as "" or 0.
 */
public class ConnectionProperties {
	private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public ConnectionProperties(Properties props) {
		if (props != null) {
			for (String name : props.stringPropertyNames()) {
				values.put(name, props.getProperty(name));
			}
		}
	}

	public void set(String name, String value) {
		values.put(name, value);
	}

	public String getString(String name) {
		String v = values.get(name);
		return v == null ? "" : v;
	}

	public int getInteger(String name) {
		String v = values.get(name);
		return v == null || v.trim().isEmpty() ? 0 : Integer.parseInt(v.trim());
	}

	public int getInt(String name) {
		return getInteger(name);
	}

	public char[] getSecureValue(String name) {
		return getString(name).toCharArray();
	}
}

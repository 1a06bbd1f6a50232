package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Cursor option string parser. Breaks out options into key value pairs, with this hierarchy:
 * 
 * <LI>Reserved - rejected
 * <LI>Recognized - will be passed through
 * <LI>Deprecated - will be parsed out of the output string
 * <LI>Unknown - rejected
 */
public abstract class OptionsParser {

	static String revision = "$Revision$";

	protected final ErrorFactory errorFactory;

	private String source;

	private HashMap<String, String> options;

	/**
	 * Static and shared by every subclass, so a key registered by one parser type is accepted by
	 * all of them.
	 */
	protected static HashMap<String, String> knownKeys = new HashMap<String, String>();

	private StringBuilder output = new StringBuilder();

	protected OptionsParser(final String options, final ErrorFactory factory)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {

		errorFactory = factory;

		// Null input is treated as an empty string, which yields no options and an empty output.
		source = options != null ? options : "";
		this.options = new HashMap<String, String>();

		PropertyStringParser parser = new PropertyStringParser(source, factory);

		int start = parser.getStart(), end = parser.getEnd();
		// Each pass consumes count characters from start, so the loop ends only while parseNext
		// returns a positive count.
		while (start < end) {
			boolean deprecated = false;
			int count = parser.parseNext(start);
			String key = parser.getKey();

			// Segments with an empty key skip validation and are copied to the output unchanged.
			if (key.length() != 0) {
				// Map the key
				String keyname = knownKeys.get(key);
				// The lookup is exact and case-sensitive. Any key not registered through
				// registerKey is rejected with nameError.
				if (null == (keyname)) {
					throw factory.nameError(key);
				}

				if (isReserved(keyname)) {
					throw factory.nameError(key);
				}

				deprecated = isDeprecated(keyname);

				// A repeated key keeps its last value, yet every non-deprecated occurrence stays
				// in the output text.
				setOption(keyname, parser.getValue());

			}

			// Deprecated keys still set their option but are dropped from the output string.
			if (!deprecated) {
				output.append(source.substring(start, start + count));
			}

			start += count;
		}
	}

	public String getOutput() {
		return output.toString();
	}

	/**
	 * Registers a known key. Will overwrite an existing key mapping with the
	 * same name.
	 *
	 * @param keyname
	 *            Key name
	 */
	protected static void registerKey(String keyname) {
		knownKeys.put(keyname, keyname);
	}

	protected String getOption(String keyname, String defaultValue) {
		String value = options.get(keyname);
		return (value == null) ? defaultValue : value;
	}

	/**
	 * A missing key returns the default. A stored "12a" or "" makes Integer.parseInt throw, which
	 * is reported as valueError on the key name.
	 */
	protected int getIntOption(String keyname, int defaultValue)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException {
		String value = options.get(keyname);

		try {
			return (value == null) ? defaultValue : Integer.parseInt(value);
		} catch (NumberFormatException caught) {
			throw errorFactory.valueError(keyname);
		}
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" read as false
	 * rather than the default.
	 */
	protected Boolean getBooleanOption(String keyname, Boolean defaultValue) {
		String value = options.get(keyname);
		if (value == null) {
			return defaultValue;
		} else {
			return Boolean.parseBoolean(value);
		}
	}

	/**
	 * Adds a key value pair. If the key already exists, its value will be
	 * replaced.
	 *
	 * @param key
	 *            Key name
	 * @param value
	 *            Key value
	 */
	final void setOption(final String key, final String value) {
		if (options.get(key) != null) {
			options.remove(key);
		}

		options.put(key, value);
	}

	/**
	 * Validates the caller's entered values.
	 *
	 * @throws SchemaException
	 *             invalid options
	 */
	protected abstract void validate()
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	/**
	 * Tests if the key is reserved, i.e., the key cannot overloaded by the user
	 */
	final boolean isReserved(String keyname) {
		// Final and always false, so no registered key is ever rejected as reserved, and
		// subclasses cannot change that.
		return false;
	}

	/** Tests if a key is deprecated, i.e., left out of the output string */
	protected boolean isDeprecated(String keyname) {
		return false;
	}

	/**
	 * Produces [key="value"] per entry, for example [mode="fast"], with a null value written as
	 * null unquoted. Entry order follows HashMap iteration, not input order.
	 */
	public final String toOptionString() {
		StringBuilder select = new StringBuilder();

		for (Map.Entry<String, String> entry : options.entrySet()) {
			select.append('[').append(entry.getKey()).append('=')
			.append(entry.getValue() == null ? "null" : '"' + entry.getValue() + '"')
			.append(']');
		}

		return select.toString();
	}
}

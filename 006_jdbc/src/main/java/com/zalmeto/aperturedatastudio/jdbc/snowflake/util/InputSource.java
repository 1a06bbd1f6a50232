package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A resource found relative to a class, as Class.getResourceAsStream finds it.
 */
public class InputSource {

	private final Class<?> anchor;
	private final String name;

	public InputSource(Class<?> anchor, String name) {
		this.anchor = anchor;
		this.name = name;
	}

	/** Opens the resource; a missing one throws FileNotFoundException. */
	public InputStream openStream() throws IOException {
		InputStream is = anchor.getResourceAsStream(name);
		if (is == null) {
			throw new FileNotFoundException(name);
		}
		return is;
	}

	/** The resource read as a properties file; a missing or unreadable one throws. */
	public Properties loadProperties() throws ConverterException {
		Properties p = new Properties();
		try (InputStream is = openStream()) {
			p.load(is);
		} catch (IOException e) {
			throw new ConverterException(e);
		}
		return p;
	}

	@Override
	public String toString() {
		return name;
	}
}

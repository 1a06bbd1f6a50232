package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DataType;

/**
 * Creates the data elements of parsed values.
 */
public class DataFactory {
	public static final DataFactory factory = new DataFactory();

	public DataElement createString(String name, String value) {
		return new DataElement(name, DataType.String, value);
	}

	public DataElement createTrue(String name) {
		return new DataElement(name, DataType.Boolean, Boolean.TRUE);
	}

	public DataElement createFalse(String name) {
		return new DataElement(name, DataType.Boolean, Boolean.FALSE);
	}

	public DataElement createInteger(String name, int value) {
		return new DataElement(name, DataType.Integer, value);
	}

	public DataElement createLong(String name, long value) {
		return new DataElement(name, DataType.Long, value);
	}

	public DataElement createDouble(String name, double value) {
		return new DataElement(name, DataType.Double, value);
	}

	public DataElement createTyped(String name, DataType type, Object value) {
		return new DataElement(name, type, value);
	}
}

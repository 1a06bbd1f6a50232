package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named structure of named elements, kept in reading order.
 */
public class DataObject extends DataElement {
	private final Map<String, DataElement> fields = new LinkedHashMap<>();

	public DataObject(String name) {
		super(name, null, null);
	}

	/**
	 * A null element (a JSON null) carries no name and is not stored.
	 */
	public void put(DataElement element) {
		if (element != null) {
			fields.put(element.getName(), element);
		}
	}

	public DataElement get(String name) {
		return fields.get(name);
	}

	@Override
	public Object getValue() {
		return fields;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The remote tables of a data source, with the factory that describes the source.
 */
public class MetaCatalog extends MetaObject {
	private final ApiFactory factory;
	private final Map<String, MetaObject> objects = new HashMap<>();

	public MetaCatalog(String name, ApiFactory factory) {
		this.name = name;
		this.factory = factory;
	}

	public ApiFactory getFactory() {
		return factory;
	}

	public MetaObject getMetaObject(String name) {
		return objects.get(name);
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The schemas known to a connection; the first default schema added is the default one.
 */
public class MetaMap {
	private final List<Schema> schemas = new ArrayList<>();
	private Schema defaultSchema;

	public void addSchema(Schema schema) {
		schemas.add(schema);
		if (defaultSchema == null && schema.isDefault()) {
			defaultSchema = schema;
		}
	}

	public List<Schema> getSchemas() {
		return schemas;
	}

	public int getSchemaCount() {
		return schemas.size();
	}

	public Schema getSchema(int i) {
		return schemas.get(i);
	}

	public Schema getDefaultSchema() {
		return defaultSchema;
	}

	public Schema findSchema(String name) {
		for (Schema s : schemas) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		return null;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * A schema of tables; native schemas map remote datasets, others hold driver tables.
 */
public class Schema {
	private final String name;
	private final boolean nativeSchema;
	private final boolean defaultSchema;
	private final Map<String, Table> tables = new HashMap<>();

	public Schema(String name, boolean nativeSchema, boolean defaultSchema) {
		this.name = name;
		this.nativeSchema = nativeSchema;
		this.defaultSchema = defaultSchema;
	}

	public String getName() {
		return name;
	}

	public boolean isNative() {
		return nativeSchema;
	}

	public boolean isDefault() {
		return defaultSchema;
	}

	public void addTable(Table table) {
		tables.put(table.getName(), table);
	}

	public Table getTable(String name) {
		return tables.get(name);
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table and its columns, looked up by name. A native table also carries the remote table's
 * description.
 */
public class Table implements TableMetadata {
	private final String name;
	private final TableKind kind;
	private final MetaObject metaObject;
	private final Map<String, ColumnMeta> columns = new LinkedHashMap<>();

	public Table(String name, TableKind kind) {
		this(name, kind, null);
	}

	public Table(String name, TableKind kind, MetaObject metaObject) {
		this.name = name;
		this.kind = kind;
		this.metaObject = metaObject;
	}

	@Override
	public String getName() {
		return name;
	}

	public TableKind getKind() {
		return kind;
	}

	public MetaObject getMetaObject() {
		return metaObject;
	}

	public void addColumn(ColumnMeta column) {
		columns.put(column.getName(), column);
	}

	public ColumnMeta getColumn(String name) {
		return columns.get(name);
	}

	public Collection<ColumnMeta> getColumns() {
		return columns.values();
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

/**
 * Where a column sits in the metadata: its key is "table.column".
 */
public class MetaPath {
	private final String table;
	private final String column;

	public MetaPath(String table, String column) {
		this.table = table;
		this.column = column;
	}

	public String getKey() {
		return table + '.' + column;
	}
}

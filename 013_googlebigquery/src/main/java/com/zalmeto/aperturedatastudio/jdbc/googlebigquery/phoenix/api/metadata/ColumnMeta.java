package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ColumnContext;

/**
 * A column of a table, carrying the driver-specific column description.
 */
public class ColumnMeta {
	private final String name;
	private final ColumnContext info;

	public ColumnMeta(String name, ColumnContext info) {
		this.name = name;
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public ColumnContext getInfo() {
		return info;
	}

	public ColumnContext getExtension() {
		return info;
	}
}

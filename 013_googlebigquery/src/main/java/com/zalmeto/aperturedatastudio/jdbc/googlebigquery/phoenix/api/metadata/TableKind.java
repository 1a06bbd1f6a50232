package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

/**
 * Where a table's data lives: in the remote service (NATIVE) or in the driver (LOCAL).
 */
public enum TableKind {
	NATIVE, LOCAL
}

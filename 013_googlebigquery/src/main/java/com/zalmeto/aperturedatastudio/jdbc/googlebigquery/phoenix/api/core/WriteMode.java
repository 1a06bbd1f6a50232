package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * The operation a request performs; its index is the thousands part of an action code.
 */
public enum WriteMode {
	READ, INSERT, UPDATE, DELETE
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io;

/**
 * SQL dialects a pass-through statement is sent in.
 */
public enum SyntaxType {
	GoogleBigQueryLegacy, GoogleBigQueryStandard, GoogleBigQueryPreview
}

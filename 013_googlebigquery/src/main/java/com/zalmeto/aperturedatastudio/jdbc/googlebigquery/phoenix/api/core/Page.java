package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

/**
 * One page of result rows.
 */
public interface Page {
	int getRowCount();
}

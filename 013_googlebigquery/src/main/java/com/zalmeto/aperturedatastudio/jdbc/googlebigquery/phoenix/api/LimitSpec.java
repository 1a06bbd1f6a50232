package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * The row limit of a query.
 */
public class LimitSpec {
	private final int limit;

	public LimitSpec(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}
}

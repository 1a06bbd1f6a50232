/*
 * Paging bounds for a query, each -1 when unset; PagedResultReader treats negative values as no
 * skip and no limit.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

public class SkipLimit {

	private int limit = -1;
	private int skip = -1;
	
	public SkipLimit() {} 
	
	public SkipLimit(final int skip, final int limit) {
		this.skip = skip;
		this.limit = limit;
	}
	
	public void setSkipAndLimit(final int skip, final int limit) {
		this.limit = limit;
		this.skip = skip;
	}
	
	public int getSkip() {
		return skip;
	}
	
	public int getLimit() {
		return limit;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * Represents a tabular viewport within a data range.
 *
 */
public class RowWindow {
	/**
	 * -1 means unset. PagedResultReader treats a negative skip as 0 and a negative limit as
	 * unlimited.
	 */
	private int _limit = -1;
	private int skip = -1;

	/**
	 * Creates a new window with no limits set.
	 */
	public RowWindow() {
	}

	/**
	 * Creates a new window specified by skip and limit.
	 * @param skip the number of records to skip.
	 * @param limit the maximum number of records to include in this window.
	 */
	public RowWindow(int skip, int limit) {
		this.skip = skip;
		this._limit = limit;
	}

	/**
	 * Resets the window range with a new skip and limit value.
	 * @param skip the number of records to skip.
	 * @param limit the maximum number of records to include in this window.
	 */
	public void setRange(int skip, int limit) {
		// Values are not checked; negative values fall back to the unset meaning.
		_limit = limit;
		this.skip = skip;
	}

	/**
	 * Returns the number of records to skip.
	 * @return the number of records to skip.
	 */
	public int getSkip() {
		return skip;
	}

	/**
	 * Returns the maximum number of records to include in this window.
	 * @return the maximum number of records to include in this window.
	 */
	public int getLimit() {
		return _limit;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util;

/**
 * Thrown for a search with no pattern or a range outside the data.
 */
public class SearchException extends Exception {
	public SearchException(String message) {
		super(message);
	}
}

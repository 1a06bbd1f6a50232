package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * Checks values being written.
 */
public class Validator {
	/**
	 * @return the error for a mandatory column given no value
	 */
	public DriverException missingValue(Object row, String column) {
		return ErrorFactory.newException(9955, column);
	}
}

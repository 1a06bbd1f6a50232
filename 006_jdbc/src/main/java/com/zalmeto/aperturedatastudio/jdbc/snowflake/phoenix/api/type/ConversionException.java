/*
 * PhoenixException for failed value conversions; the convenience constructors fix SQLSTATE HY000,
 * with vendor code 9925 for an unsupported type pair and 201 for a wrapped error.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

public class ConversionException extends PhoenixException {

	private static final long serialVersionUID2 = -1633169783269872957L;

	public ConversionException(Throwable cause, String sqlMessage, String sqlState, int vendorCode) {
		super(cause, sqlMessage, sqlState, vendorCode);
	}

	public ConversionException(ColumnType from, ColumnType to) {
		super(null, "No conversion from " + from + " to " + to, "HY000", 9925);
	}

	public ConversionException(Throwable originalError) {
		// The wrapped error's message is read here, so originalError must not be null.
		super(originalError, originalError.getMessage(), "HY000", 201);
	}

}

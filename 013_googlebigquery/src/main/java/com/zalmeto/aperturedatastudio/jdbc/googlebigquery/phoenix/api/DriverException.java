package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * A driver error with its message code.
 */
public class DriverException extends RuntimeException {
	private final int code;
	String sqlState;

	public DriverException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * @return the SQLState the error was made with, or null
	 */
	public String getSQLState() {
		return sqlState;
	}
}

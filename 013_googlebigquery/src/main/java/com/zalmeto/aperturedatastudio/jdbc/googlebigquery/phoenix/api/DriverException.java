package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * A driver error with its message code.
 */
public class DriverException extends RuntimeException {
	private final int code;

	public DriverException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}

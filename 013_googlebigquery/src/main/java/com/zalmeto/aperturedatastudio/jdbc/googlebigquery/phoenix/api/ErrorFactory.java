package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.ZephyrPath;

import java.io.IOException;
import java.util.Arrays;

/**
 * Builds driver exceptions from the numbered messages of the CloudLocal bundle.
 */
public class ErrorFactory {
	private static final LocalizedMessages MESSAGES = new LocalizedMessages() {
	};

	public static DriverException create(int code, Object... args) {
		return build(code, null, args);
	}

	public static DriverException createException(int code, Object... args) {
		return build(code, null, args);
	}

	public static DriverException newException(int code, Object... args) {
		return build(code, null, args);
	}

	public static DriverException wrap(IOException e, String where) {
		return build(9953, e, where, e.getMessage());
	}

	public DriverException createLengthError(int maxLength) {
		return build(9954, null, maxLength);
	}

	/**
	 * @return an error with the given text
	 */
	public DriverException createException(String sqlState, String message) {
		DriverException e = build(9936, null, message);
		e.sqlState = sqlState;
		return e;
	}

	/**
	 * @return the error for a table none of whose request paths could be filled in
	 */
	public DriverException createPathError(Table table, ZephyrPath[] paths) {
		return build(9956, null, table == null ? "" : table.getName(), Arrays.toString(paths));
	}

	/**
	 * @return an I/O error with a message and the details of where it happened
	 */
	public DriverException wrap(IOException e, String message, String detail, boolean retry) {
		return build(9958, e, message, detail, e.getMessage());
	}

	private static DriverException build(int code, Throwable cause, Object... args) {
		String[] text = new String[args == null ? 0 : args.length];
		for (int i = 0; i < text.length; i++) {
			text[i] = String.valueOf(args[i]);
		}
		return new DriverException(code, MESSAGES.getMessage(code, text), cause);
	}
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

/**
 * Checked failure of a data conversion or of a byte provider/consumer, carrying a message number
 * and the arguments for its text.
 */
public class ConverterException extends Exception {

	private final int errorNumber;
	private final String[] arguments;

	public ConverterException(int errorNumber) {
		this(errorNumber, null);
	}

	public ConverterException(int errorNumber, String[] arguments) {
		super(arguments == null || arguments.length == 0 ? "Conversion error " + errorNumber
				: "Conversion error " + errorNumber + ": " + String.join(", ", arguments));
		this.errorNumber = errorNumber;
		this.arguments = arguments;
	}

	/** A failure of the underlying input or output; its number is 0. */
	public ConverterException(Throwable cause) {
		super(cause.toString(), cause);
		this.errorNumber = 0;
		this.arguments = null;
	}

	public int getErrorNumber() {
		return errorNumber;
	}

	public String[] getArguments() {
		return arguments;
	}
}

/*
 * Checked exception raised by the connection-string parser, carrying the absolute character index
 * where parsing failed.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

public class ConnectionStringParseException extends Exception {
	private static final long serialVersionUID = 8396816192816250167L;
	private final int offset;

	ConnectionStringParseException(int offset)
	{
		super("Syntax error in the connection string at offset " + offset);
		this.offset = offset;
	}

	public int getOffset()
	{
		return offset;
	}
}

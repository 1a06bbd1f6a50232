package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.ddtek.portal.errors.PortalException;

/**
 * The Class PhoenixException.
 */
public class PhoenixException extends PortalException
{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 6777296358053388657L;
	
	/** The message. */
	protected String message;
	
	/** The state. */
	protected String state;
	
	/** The code. */
	protected int code;

	/**
	 * Instantiates a new phoenix exception.
	 *
	 * @param cause the cause
	 * @param message the message
	 * @param state the state
	 * @param code the code
	 */
	protected PhoenixException(Throwable cause, String message, String state, int code)
	{
		// The message is kept in this class's field and not passed to the superclass.
		super(null, cause);
		this.message = message;
		this.state = state;
		this.code = code;
	}

	/**
	 * Instantiates a new phoenix exception.
	 */
	protected PhoenixException()
	{
		// A code of 0 and a null state mean neither was set.
		super(null, null);
		message = null;
		state = null;
		code = 0;
	}

	/**
	 * Instantiates a new phoenix exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	protected PhoenixException(String message, Throwable cause)
	{
		// Here the message goes to the superclass, and the message field stays null.
		super(message, cause);
		state = null;
		code = 0;
	}

	/**
	 * Instantiates a new phoenix exception.
	 *
	 * @param message the message
	 */
	protected PhoenixException(String message)
	{
		super(message, null);
		state = null;
		code = 0;
	}

	/**
	 * Instantiates a new phoenix exception.
	 *
	 * @param cause the cause
	 */
	protected PhoenixException(Throwable cause)
	{
		super(null, cause);
		message = null;
		state = null;
		code = 0;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public final String getState()
	{
		return state;
	}

	/**
	 * Sets the state.
	 *
	 * @param state the new state
	 */
	public final void setState(String state)
	{
		// The state can change after construction, so getState() may differ from the state first
		// passed in.
		this.state = state;
	}

	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public final int getCode()
	{
		return code;
	}
}

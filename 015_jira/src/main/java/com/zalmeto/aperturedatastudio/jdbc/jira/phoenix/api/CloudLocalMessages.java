/*
 * Resolves message texts for message codes through the inherited MessageCatalog lookup, and when
 * that throws MissingResourceException, through one shared catalog loaded from the CloudLocal
 * resource bundle.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.jdbc.MessageCatalog;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/*
 * Message lookup that falls back to the CloudLocal resource bundle
 * when a message code is not found.
 */
public abstract class CloudLocalMessages extends MessageCatalog
{
	private static String footprint = "$Revision$";
	/**
	 * Default message code.
	 */
	public static final int DEFAULT_ERROR_CODE = 8001;

	private static MessageCatalog fallbackMessages = null;
	/**
	 * Runs once at class load, and if the bundle cannot be found, getBundle throws and the class
	 * fails to initialize.
	 */
	static
	{
		ResourceBundle cloudLocalBundle = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.jdbc.CloudLocal");

		fallbackMessages = new MessageCatalog();
		fallbackMessages.loadBundle(cloudLocalBundle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getMessage(int messageCode, String[] params)
	{
		String detailedMessage;
		try
		{
			detailedMessage = super.getMessage(messageCode, params);
		}
		catch(MissingResourceException e)
		{
			// Any exception from this fallback lookup goes to the caller uncaught.
			detailedMessage = fallbackMessages.getMessage(messageCode, params);
		}
		return detailedMessage;
	}
}

package com.zalmeto.aperturedatastudio.jdbc.oracleservicecloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudMessages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class OracleServiceCloudLocalMessages extends CloudMessages {

	private static String footprint =
			"$Revision$";

	/**
	 * Set once in the static block and used only when the parent lookup finds no text.
	 */
	private static CloudMessages fallbackMessages = null;

	static {
		// If this bundle is missing, the exception escapes the static block and class
		// initialization fails.
		ResourceBundle rb = ResourceBundle.getBundle(
				"com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.CloudLocal");
		fallbackMessages = new CloudMessages();
		fallbackMessages.setResourceBundle(rb);
	}

	public static final int BASE_CODE = 8001;

	public OracleServiceCloudLocalMessages() {
		super();
	}

	/**
	 * Returns the message text from the super class.  When that lookup throws
	 * MissingResourceException, the message is retrieved from the fallback
	 * ResourceBundle instead.
	 *
	 * @param messageNum the message number of the text to retrieve
	 *
	 * @param substring the array of strings to be inserted into the message, if
	 * applicable
	 *
	 * @return the message text
	 *
	 * @exception MissingResourceException
	 */
	@Override
	public String getText(int messageNum, String[] substring) throws MissingResourceException {
		String message = null;

		try {
			message = super.getText(messageNum, substring);
		} catch (MissingResourceException e) {
			// If the fallback bundle also lacks the message, its MissingResourceException reaches
			// the caller.
			message = fallbackMessages.getText(messageNum, substring);
		}

		return message;
	}

}

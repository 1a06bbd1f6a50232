package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.jdbc.MessageSource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message source that falls back to the CloudLocal resource bundle when a
 * message is missing from its own bundle.
 */

public abstract class LocalizedMessages extends MessageSource {
	private static String footprint = "$Revision$";

	public static final int BASE_ERROR_CODE = 8001;

	private static MessageSource fallbackMessages;

	static {
		// Loaded once at class initialisation. If this bundle is missing, the class fails to
		// initialise.
		String nm = "com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.jdbc.CloudLocal";
		ResourceBundle b = ResourceBundle.getBundle(nm);
		fallbackMessages = new MessageSource();
		fallbackMessages.setBundle(b);
	}

	@Override
	public String getMessage(int code, String[] replaceStrings) {
		String s;

		// First attempt to get it from this bundle
		try {
			s = super.getMessage(code, replaceStrings);
		}
		// On failure use the fallback bundle
		catch (MissingResourceException ex) {
			s = fallbackMessages.getMessage(code, replaceStrings);
		}
		return s;
	}
}

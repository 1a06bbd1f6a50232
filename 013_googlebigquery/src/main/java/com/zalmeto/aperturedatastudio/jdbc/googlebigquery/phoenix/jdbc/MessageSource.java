package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.jdbc;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up numbered messages in a resource bundle and fills in their {0}, {1}... arguments.
 */
public class MessageSource {
	private ResourceBundle bundle;

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @throws MissingResourceException when no bundle is set or it holds no message for the code
	 */
	public String getMessage(int code, String[] replaceStrings) {
		if (bundle == null) {
			throw new MissingResourceException("No message bundle", getClass().getName(), Integer.toString(code));
		}
		String text = bundle.getString(Integer.toString(code));
		return replaceStrings == null || replaceStrings.length == 0 ? text : MessageFormat.format(text, (Object[]) replaceStrings);
	}
}

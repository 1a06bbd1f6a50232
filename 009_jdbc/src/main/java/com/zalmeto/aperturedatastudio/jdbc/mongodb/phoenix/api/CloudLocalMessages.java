/*
 * Looks up a message first through the superclass, and, when that throws MissingResourceException,
 * retries the same code and arguments against one shared Messages instance built once from the
 * CloudLocal bundle.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.Messages;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A version of {@link Messages} that falls back to the "CloudLocal"
 * resource bundle when a message cannot be found.
 */
public abstract class CloudLocalMessages extends Messages
{

    private static String footprint = "$Revision$";
    private static Messages fallbackMessages;
    public static final int BASE_ERROR_CODE = 8001;

    static {
		// If this bundle cannot be found, getBundle throws and the class fails to initialize, so
		// no subclass can be created.
		ResourceBundle rb = ResourceBundle.getBundle("com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.CloudLocal");
		fallbackMessages = new Messages();
		fallbackMessages.setBundle(rb);
	}

    @Override
    public String getMessage(int messageCode, String[] age)
    {
        String result;
        try {
			result = super.getMessage(messageCode, age);
		} catch (MissingResourceException e) {
			result = fallbackMessages.getMessage(messageCode, age);
		}
        return result;
    }
}

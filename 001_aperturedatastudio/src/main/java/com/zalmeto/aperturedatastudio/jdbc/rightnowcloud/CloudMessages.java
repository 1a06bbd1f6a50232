package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Numbered message texts of a driver, read from a resource bundle keyed by the number.
 */
public class CloudMessages {

    private ResourceBundle bundle;

    public CloudMessages() {
    }

    public void setResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The text of the message with {0}, {1}... replaced by the strings given.
     */
    public String getText(int messageNum, String[] substring) throws MissingResourceException {
        String key = Integer.toString(messageNum);
        if (bundle == null)
            throw new MissingResourceException("no message bundle", getClass().getName(), key);
        String text = bundle.getString(key);
        return substring == null ? text : MessageFormat.format(text, (Object[]) substring);
    }
}

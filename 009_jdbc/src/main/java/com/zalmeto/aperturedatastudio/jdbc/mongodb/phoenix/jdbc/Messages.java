package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Error message texts from a resource bundle, keyed by the message code.
 */
public class Messages
{
    private ResourceBundle bundle;

    public void setBundle(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    /**
     * Returns the text for messageCode with {0}, {1} ... replaced by args. A code the bundle
     * lacks throws MissingResourceException.
     */
    public String getMessage(int messageCode, String[] args)
    {
        String text = bundle.getString(Integer.toString(messageCode));
        return args == null || args.length == 0 ? text : MessageFormat.format(text, (Object[]) args);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.jdbc;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages by numeric code, from resource bundles whose keys are the codes; {0}, {1}... in a
 * message take the parameters.
 */
public class MessageCatalog
{
    private final Map<String, String> messages = new HashMap<>();

    public void loadBundle(ResourceBundle bundle)
    {
        for (String key : bundle.keySet())
        {
            messages.put(key, bundle.getString(key));
        }
    }

    /** The message of code with params filled in; MissingResourceException when there is none. */
    public String getMessage(int messageCode, String[] params)
    {
        String pattern = messages.get(Integer.toString(messageCode));
        if (pattern == null)
        {
            throw new MissingResourceException("No message " + messageCode, getClass().getName(), Integer.toString(messageCode));
        }
        return MessageFormat.format(pattern, (Object[]) params);
    }
}

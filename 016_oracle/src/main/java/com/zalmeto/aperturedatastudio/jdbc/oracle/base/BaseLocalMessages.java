package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts by code. A subclass's texts come from the properties bundle named after it.
 */
public class BaseLocalMessages {
    private ResourceBundle bundle;

    public BaseLocalMessages() {
        try {
            bundle = ResourceBundle.getBundle(getClass().getName());
        } catch (MissingResourceException e) {
            bundle = null;
        }
    }

    /** The text of code with its {0}.. arguments filled in; an unknown code gives the code and arguments. */
    public String getMessage(int code, String[] args) {
        String key = Integer.toString(code);
        if (bundle != null && bundle.containsKey(key))
            return MessageFormat.format(bundle.getString(key), (Object[]) args);
        return "[" + code + "]" + (args == null ? "" : " " + String.join(" ", args));
    }
}

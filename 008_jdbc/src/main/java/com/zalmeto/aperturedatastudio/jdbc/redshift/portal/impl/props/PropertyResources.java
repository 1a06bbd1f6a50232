package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The property descriptions, read from a resource bundle.
 */
public class PropertyResources
{
    private final ResourceBundle bundle;

    public PropertyResources(ResourceBundle bundle)
    {
        this.bundle = bundle;
    }

    public String getString(String key, String defaultValue)
    {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }
}

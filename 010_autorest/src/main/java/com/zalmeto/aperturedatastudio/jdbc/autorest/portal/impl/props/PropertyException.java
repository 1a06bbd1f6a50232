package com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props;

/**
 * An option value that cannot be taken: unknown option, wrong type, or out of its bounds.
 */
public class PropertyException extends Exception
{
    public PropertyException(String message)
    {
        super(message);
    }
}

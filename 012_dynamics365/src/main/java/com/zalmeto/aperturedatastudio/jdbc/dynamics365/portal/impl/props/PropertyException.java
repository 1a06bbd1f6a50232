package com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props;

/** A property value that cannot be set or read in the form asked for. */
public class PropertyException extends RuntimeException
{
    public PropertyException(String message)
    {
        super(message);
    }
}

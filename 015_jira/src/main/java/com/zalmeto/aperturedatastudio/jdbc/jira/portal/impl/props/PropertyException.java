package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * An option value the template does not accept.
 */
public class PropertyException extends Exception
{
    public PropertyException(String message)
    {
        super(message);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props;

/**
 * A connection string that cannot be parsed, with the position where parsing stopped.
 */
public class PropertyParseException extends Exception
{
    private final int position;

    public PropertyParseException(String message, int position)
    {
        super(message + " at " + position);
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;


/**
 * An action for an HTTP status: the RestActionType to take when the response body contains the
 * match text (null matches every body), and the message to report.
 */
public class RestAction
{
    private final String match;
    private final RestActionType actionType;
    private final String message;

    public RestAction(String match, String actionType)
    {
        this(match, RestActionType.valueOf(actionType), null);
    }

    /** An action read from a configuration: source names where it was read, for messages. */
    public RestAction(String source, byte[] match, RestActionType actionType, String message)
    {
        this(match == null ? null : new String(match, StringUtils.DEFAULT_CHARSET), actionType, message);
    }

    private RestAction(String match, RestActionType actionType, String message)
    {
        this.match = match;
        this.actionType = actionType;
        this.message = message;
    }

    public RestActionType getActionType()
    {
        return actionType;
    }

    public String getMatch()
    {
        return match;
    }

    public String getMessage()
    {
        return message;
    }

    /** True when the action applies to a response with this body. */
    public boolean matches(CharSequence body)
    {
        return match == null || body != null && body.toString().contains(match);
    }
}

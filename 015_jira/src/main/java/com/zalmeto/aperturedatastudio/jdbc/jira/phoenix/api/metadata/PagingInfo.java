package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * The metadata map of a session: what the loaded configuration holds besides its tables, such as
 * the connection properties it sets (its JSON helper).
 */
public class PagingInfo
{
    private final Object jsonHelper;

    public PagingInfo(Object jsonHelper)
    {
        this.jsonHelper = jsonHelper;
    }

    public Object getJsonHelper()
    {
        return jsonHelper;
    }
}

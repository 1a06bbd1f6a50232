package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine.RestSqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceConnection;

/** The Jira connection of the SQL engine, found by its name from JiraDriver. */
public class JiraImplConnection extends ServiceConnection
{
    public JiraImplConnection()
    {
        super("Jira", RestSqlTypes.INSTANCE);
    }
}

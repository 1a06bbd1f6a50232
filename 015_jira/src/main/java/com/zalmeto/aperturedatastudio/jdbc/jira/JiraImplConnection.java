package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine.RestSqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection;

/** The Jira connection of the SQL engine, found by its name from JiraDriver. */
public class JiraImplConnection extends AbstractPhoenixConnection
{
    @Override
    public String getProductName()
    {
        return "Jira";
    }

    @Override
    public String getNativeTypeName(int typeCode)
    {
        return RestSqlTypes.INSTANCE.getType(typeCode).getExternalNativeName();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine.ODataSqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection;

/** The Dynamics 365 connection of the SQL engine, found by its name from Dynamics365Driver. */
public class Dynamics365ImplConnection extends AbstractPhoenixConnection
{
    @Override
    public String getProductName()
    {
        return "Dynamics365";
    }

    @Override
    public String getNativeTypeName(int typeCode)
    {
        return ODataSqlTypes.INSTANCE.getType(typeCode).getExternalNativeName();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine.ODataSqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceConnection;

/** The Dynamics 365 connection of the SQL engine, found by its name from Dynamics365Driver. */
public class Dynamics365ImplConnection extends ServiceConnection
{
    public Dynamics365ImplConnection()
    {
        super("Dynamics365", ODataSqlTypes.INSTANCE);
    }
}

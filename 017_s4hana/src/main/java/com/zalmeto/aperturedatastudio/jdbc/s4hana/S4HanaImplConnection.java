package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceConnection;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine.ODataSqlTypes;

import java.util.Properties;

/** The S/4HANA connection of the SQL engine, found by its name from S4HanaDriver. */
public class S4HanaImplConnection extends ServiceConnection {

    public S4HanaImplConnection() {
        super("S4HANA", ODataSqlTypes.INSTANCE);
    }

    /** A password given apart from the URL (DriverManager's password) reaches the sessions as the Password option. */
    @Override
    protected void customizeConnectProperties(Properties connectProps) {
        if (connectionProperties.getPassword() != null) {
            connectionProperties.setProperty("Password", new String(connectionProperties.getPassword()));
        }
    }
}

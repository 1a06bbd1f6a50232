package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceConnection;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine.ODataSqlTypes;

/** The SharePoint connection of the SQL engine, found by its name from SharePointDriver. */
public class SharePointImplConnection extends ServiceConnection {

    public SharePointImplConnection() {
        super("SharePoint", ODataSqlTypes.INSTANCE);
    }
}

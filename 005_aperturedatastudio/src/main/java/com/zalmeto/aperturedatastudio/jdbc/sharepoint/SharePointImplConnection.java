package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractPhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine.ODataSqlTypes;

/** The SharePoint connection of the SQL engine, found by its name from SharePointDriver. */
public class SharePointImplConnection extends AbstractPhoenixConnection {

    @Override
    public String getProductName() {
        return "SharePoint";
    }

    @Override
    public String getNativeTypeName(int typeCode) {
        return ODataSqlTypes.INSTANCE.getType(typeCode).getExternalNativeName();
    }
}

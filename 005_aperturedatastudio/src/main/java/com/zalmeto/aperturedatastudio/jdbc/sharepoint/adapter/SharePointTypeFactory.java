package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.InternalType;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataTypeFactory;

import java.sql.Types;

/** The OData types plus the SharePoint link (hyperlink) column, read as a string URI. */
public class SharePointTypeFactory extends ODataTypeFactory {
    public static final SharePointTypeFactory INSTANCE = new SharePointTypeFactory();

    public final InternalType linkType;

    private SharePointTypeFactory() {
        linkType = add("SharePoint.Link", 18, Types.VARCHAR, null, String.class, 0, 0);
    }
}

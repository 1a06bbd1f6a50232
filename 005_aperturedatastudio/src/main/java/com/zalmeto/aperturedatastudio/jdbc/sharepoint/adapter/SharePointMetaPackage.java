package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.MetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaPackage;

/** An OData package whose metadata is enriched with the SharePoint rules. */
public class SharePointMetaPackage extends ODataMetaPackage {

    public SharePointMetaPackage(SharePointMetaData owner) {
        super(owner);
    }

    @Override
    public MetaDataEnricher createMetaDataEnricher(ConnectionContext connectionContext) {
        return new SharePointMetaDataEnricher();
    }
}

/*
 * Plugs SharePoint metadata into the generic OData metadata handling by overriding only the
 * package factory.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;

public class SharePointMetaData extends ODataMetaData {

    public SharePointMetaData(MetaInfo metaInfo, MetaSource metaSource, PropertySet requesterData) {
        super(metaInfo, metaSource, requesterData);
    }

    @Override
    protected SharePointMetaPackage createNativePackage() {
        return new SharePointMetaPackage(this);
    }
}

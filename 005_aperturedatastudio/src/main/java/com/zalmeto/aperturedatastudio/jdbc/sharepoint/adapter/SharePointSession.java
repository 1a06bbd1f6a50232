package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.AbstractChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;

/** The session of a SharePoint connection; its OData 4 changes go through SharePointChangeRequest. */
public class SharePointSession extends ConnectionContext {

    public SharePointSession(SharePointFactory factory, Environment environment, PropertySet staticSettings,
                             PropertySet providedSettings, MetaInfo metaInfo) {
        super(factory, environment, staticSettings, providedSettings, metaInfo);
    }

    @Override
    protected AbstractChangeRequest createChangeRequest(boolean odata2, TraceLogger logger) {
        return odata2 ? super.createChangeRequest(true, logger) : new SharePointChangeRequest(this, logger);
    }
}

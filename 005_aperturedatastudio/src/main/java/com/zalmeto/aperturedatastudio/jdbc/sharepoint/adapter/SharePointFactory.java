/*
 * Supplies the SharePoint-specific parts of the generic OData adapter, so sessions, native
 * metadata and type lookups come from SharePoint classes instead of the base ones.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.TypeFactory;

public class SharePointFactory extends ODataFactory {

    public SharePointFactory() {
        super("SharePoint");
    }

    @Override
    public Session createSession(Environment environment, PropertySet staticSettings, PropertySet providedSettings, MetaInfo metaInfo) {
        // Passes itself along with both property sets, and builds a new session on each call.
        return new SharePointSession(this, environment, staticSettings, providedSettings, metaInfo);
    }

    @Override
    public NativeMetaData createNativeMetaData(MetaInfo metaInfo, PropertySet requesterData) {
        return new SharePointMetaData(metaInfo, this, requesterData);
    }

    @Override
    public TypeFactory getTypeFactory() {
        // Returns the shared singleton, so every caller sees the same instance whose linkType the
        // metadata enricher compares against.
        return SharePointTypeFactory.INSTANCE;
    }
}

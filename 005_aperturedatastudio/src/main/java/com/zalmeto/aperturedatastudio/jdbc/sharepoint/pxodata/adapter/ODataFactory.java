package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;

/** Base factory of an OData driver: its sessions, metadata and type factory. */
public abstract class ODataFactory implements MetaSource {
    private final String name;

    protected ODataFactory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public abstract Session createSession(Environment environment, PropertySet staticSettings, PropertySet providedSettings, MetaInfo metaInfo);

    @Override
    public abstract NativeMetaData createNativeMetaData(MetaInfo metaInfo, PropertySet requesterData);

    @Override
    public abstract TypeFactory getTypeFactory();
}

package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;

/** The factory of a driver's sessions, native metadata and types. */
public interface MetaSource {
    Session createSession(Environment environment, PropertySet staticSettings, PropertySet providedSettings, MetaInfo metaInfo);

    NativeMetaData createNativeMetaData(MetaInfo metaInfo, PropertySet requesterData);

    Object getTypeFactory();
}

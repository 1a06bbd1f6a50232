package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;

/** The native metadata of a source, loaded through a session. */
public interface NativeMetaData {
    void initialize(Session session);
}

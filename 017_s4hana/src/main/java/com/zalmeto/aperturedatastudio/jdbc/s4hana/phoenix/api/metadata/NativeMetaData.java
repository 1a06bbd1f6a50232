package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.Session;

import java.util.List;

/** The native metadata of a source, loaded through a session. */
public interface NativeMetaData {
    /** Loads the metadata through the session. */
    void initialize(Session session);

    List<PackageMeta> getPackages();
}

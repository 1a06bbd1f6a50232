package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.EdmCache;

/** Metadata that knows its audit fields and its cache of OData 2 EDMs. */
public interface AuditAwareMetaData {
    boolean isAuditField(String fieldName);

    EdmCache getOData2EdmRepo();
}

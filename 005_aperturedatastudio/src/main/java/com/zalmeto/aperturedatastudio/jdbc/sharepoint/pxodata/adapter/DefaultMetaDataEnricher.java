package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;

/** Leaves the metadata as the EDM gives it. */
public enum DefaultMetaDataEnricher implements MetaDataEnricher {
    DEFAULT;

    @Override
    public void initialize(ConnectionContext connectionContext) {
    }

    @Override
    public void enrichMetaField(ConnectionContext connectionContext, PxoProperty field) {
    }

    @Override
    public boolean hideFieldFromNative(ConnectionContext connectionContext, EdmStructuredType type, EdmProperty property) {
        return false;
    }
}

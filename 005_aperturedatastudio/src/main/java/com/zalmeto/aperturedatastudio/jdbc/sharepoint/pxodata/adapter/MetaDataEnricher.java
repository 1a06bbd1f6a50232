package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;

/**
 * Lets a driver adjust the metadata built from an OData 4 EDM: hide properties, and change
 * objects and fields as they are made. Hooks a driver does not need change nothing.
 */
public interface MetaDataEnricher {
    /** Called once per package, before any object of it is made. */
    void initialize(ConnectionContext connectionContext);

    default void enrichBindingTarget(ConnectionContext connectionContext, EdmBindingTarget bindingTarget) {
    }

    default void enrichMetaObject(ConnectionContext connectionContext, ODataMetaObject metaObject) {
    }

    void enrichMetaField(ConnectionContext connectionContext, PxoProperty field);

    boolean hideFieldFromNative(ConnectionContext connectionContext, EdmStructuredType type, EdmProperty property);
}

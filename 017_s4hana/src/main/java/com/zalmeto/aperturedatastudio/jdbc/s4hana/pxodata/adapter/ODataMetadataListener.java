package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.olingo.commons.api.edm.EdmBindingTarget;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmStructuredType;

/** Listener interface during initialization of metadata */
public interface ODataMetadataListener {

    /** As soon as the session is ready. */
    default void onSessionReady(ODataSession session) {};

    /** Called when a binding target is loaded from the EDM */
    default void onBindingTarget(ODataSession session, EdmBindingTarget bindingTarget) {};

    /** Called when a schema is loaded from the EDM */
    default void onSchema(ODataSession session, ODataSchema schema) {};

    /** Called when a property is added */
    default void onProperty(ODataSession session, ODataProperty property) {};

    /** Called to check whether a property should be skipped from the metadata. */
    default boolean isPropertySkipped(ODataSession session, EdmStructuredType edmType, EdmProperty prop) { return false; };

}

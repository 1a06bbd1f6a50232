package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

/**
 * Adds to the metadata a service describes what the service's own conventions say: which tables
 * are internal or unsupported, and the true facets and filter operations of fields.
 */
public interface MetaDataEnricher
{
    /** Reads what the enrichment needs from the service; by default nothing. */
    default void initialize(ODataSession session)
    {
    }

    void enrichMetaObject(ODataSession session, ODataMetadataSet metadataSet);

    void enrichMetaField(ODataSession session, PxoDataProperty property);
}

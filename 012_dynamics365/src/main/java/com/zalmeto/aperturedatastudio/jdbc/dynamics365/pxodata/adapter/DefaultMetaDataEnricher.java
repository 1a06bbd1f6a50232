package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

/** The enrichment of a service with no conventions of its own: the metadata stays as described. */
public enum DefaultMetaDataEnricher implements MetaDataEnricher
{
    INSTANCE;

    @Override
    public void enrichMetaObject(ODataSession session, ODataMetadataSet metadataSet)
    {
    }

    @Override
    public void enrichMetaField(ODataSession session, PxoDataProperty property)
    {
    }
}

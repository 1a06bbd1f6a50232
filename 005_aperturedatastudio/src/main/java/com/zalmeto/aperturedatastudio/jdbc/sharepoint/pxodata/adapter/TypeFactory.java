package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

/** Maps EDM types to driver types; null means the type is not supported. */
public interface TypeFactory {
    InternalType mapEdmTypeToInternalType(org.apache.olingo.odata2.api.edm.EdmType edmType);

    InternalType mapOData4EdmTypeToInternalType(org.apache.olingo.commons.api.edm.EdmType edmType);
}

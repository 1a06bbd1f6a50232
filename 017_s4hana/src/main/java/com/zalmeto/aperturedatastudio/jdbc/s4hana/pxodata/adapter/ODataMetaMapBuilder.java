package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaMapBuilder;

/** Builds the relational map of OData metadata. */
public class ODataMetaMapBuilder extends MetaMapBuilder {

    public ODataMetaMapBuilder(ODataDriver driver) {
        super(driver);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.AbstractDriver;

/** Builds the relational map of a driver's native metadata. */
public class MetaMapBuilder {
    protected final AbstractDriver driver;

    public MetaMapBuilder(AbstractDriver driver) {
        this.driver = driver;
    }
}

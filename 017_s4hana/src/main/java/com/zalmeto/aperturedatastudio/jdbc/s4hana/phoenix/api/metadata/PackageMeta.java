package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** A package of native metadata, such as one service. */
public interface PackageMeta {
    String getName();

    boolean isDefault();

    void setDefault(boolean isDefault);
}

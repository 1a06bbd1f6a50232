package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A field of a metadata container, as the loader matches sampled items to it. */
public interface MetadataField
{
    String getName();

    /** True for a scalar field. */
    boolean isSimple();

    boolean isComplex();

    /** True for the unnamed field that stands for the elements of its container (a list element, a map value). */
    boolean isRepresentative();
}

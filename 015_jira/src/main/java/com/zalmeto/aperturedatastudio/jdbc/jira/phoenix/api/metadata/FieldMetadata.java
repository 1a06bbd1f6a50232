package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A field of a composite, as a schema parser finds it. */
public interface FieldMetadata extends MetadataField
{
}

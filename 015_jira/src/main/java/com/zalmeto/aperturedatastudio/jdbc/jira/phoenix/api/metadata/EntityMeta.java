package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A complex field of a table: a structure, list or map that holds other fields. */
public interface EntityMeta extends ComplexNode, FieldNode
{
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** How a list field is mapped: FLATTEN exposes its first n elements as columns of the parent. */
public enum FieldTransform
{
    FLATTEN
}

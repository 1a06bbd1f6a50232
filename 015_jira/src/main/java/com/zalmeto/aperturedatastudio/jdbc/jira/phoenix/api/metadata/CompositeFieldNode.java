package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A complex field as a reader walks it: its shape and its sub-fields. */
public interface CompositeFieldNode extends FieldNode
{
    ColumnType getFieldType();

    FieldNode getSubField(int index);
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.util.List;

/** A node that holds fields, as the loader builds them from samples. */
public interface MetadataContainer extends CompositeMetadata
{
    ComplexNode getRoot();

    List<FieldNode> getFields();

    FieldNode getFieldAt(int index);

    /** The field of that name, or null. */
    FieldNode getField(String name);

    /** Puts replacement in the place of field. */
    void replaceField(FieldNode field, FieldNode replacement);
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import java.util.List;

/** A node that holds fields: a table, or a structure, list or map field. */
public interface ComplexNode extends MetaParent, MetadataContainer, MetadataNode
{
    /** The top node, the table itself. */
    ComplexNode getRoot();

    /** The direct child of that name, or null. */
    FieldNode getChild(String name);

    /** The direct children in order. */
    List<FieldNode> getChildren();

    /** The direct children in order; the same list as getChildren. */
    List<FieldNode> getFields();

    /** The direct child of that name, ignoring case when no exact match exists, or null. */
    @Override
    FieldNode findField(String name);

    void addChild(FieldNode child);
}

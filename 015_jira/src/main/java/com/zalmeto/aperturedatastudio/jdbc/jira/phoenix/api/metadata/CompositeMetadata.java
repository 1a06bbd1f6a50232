package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A node that holds fields, as a schema parser adds to it. */
public interface CompositeMetadata extends MetaParent
{
    void addField(FieldNode field);

    /** The field of that name (exact, else ignoring case), or null. */
    FieldNode findField(String name);
}

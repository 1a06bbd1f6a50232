package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/** A field of a table: a scalar column or a complex (structure, list, map) field. */
public interface FieldNode extends MetaElement, FieldMetadata, MetadataNode
{
    @Override
    String getName();

    Identifier getIdentifier();

    /** The path of the field from the table. */
    FieldPath getFieldPath();

    /** True for a scalar column. */
    boolean isColumn();

    /** True for a scalar column; the same as isColumn. */
    boolean isLeaf();

    /** True for a structure, list or map. */
    boolean isComplex();

    /** True for a list or a map. */
    boolean isCollection();

    /** True for a column a REST table defined (as opposed to a generated one). */
    boolean isRestField();

    int getPosition();

    int getKeyIndex();

    boolean isHidden();

    boolean isVirtual();

    /** A computed field has no value in the service's documents. */
    boolean isComputed();

    boolean isInsertable();

    boolean isUpdatable();

    void setInsertable(boolean insertable);

    void setUpdatable(boolean updatable);

    /** True when the field may be written by an insert or an update. */
    boolean isEditable();
}

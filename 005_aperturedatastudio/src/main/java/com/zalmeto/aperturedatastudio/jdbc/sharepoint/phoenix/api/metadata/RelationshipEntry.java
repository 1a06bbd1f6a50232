package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataSource;

/** A relationship found by a MetadataBuilder: parent and child objects and both sides. */
public class RelationshipEntry {
    private final MetaObject parent;
    private final MetaObject child;
    private final ChildRelationship childRelationship;
    private final ParentRelationship parentRelationship;

    public RelationshipEntry(MetadataSource resolver, Object parent, Object child,
                             ChildRelationship childRelationship, ParentRelationship parentRelationship) {
        this.parent = resolver.resolve(parent);
        this.child = resolver.resolve(child);
        this.childRelationship = childRelationship;
        this.parentRelationship = parentRelationship;
    }

    public MetaObject getParent() {
        return parent;
    }

    public MetaObject getChild() {
        return child;
    }

    public ChildRelationship getChildRelationship() {
        return childRelationship;
    }

    public ParentRelationship getParentRelationship() {
        return parentRelationship;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.List;

/**
 * A node of the native metadata tree that holds fields: an object, or a complex field inside one.
 */
public interface MetaItem {

    /** The object at the top of the tree. */
    MetaObject getObject();

    String getName();

    /** The fields directly under this node, in order. */
    List<AbstractMetaField> children();

    AbstractMetaField child(int index);

    void addChild(AbstractMetaField child);

    default void addFields(List<? extends AbstractMetaField> fields) {
        for (AbstractMetaField f : fields) {
            addChild(f);
        }
    }
}

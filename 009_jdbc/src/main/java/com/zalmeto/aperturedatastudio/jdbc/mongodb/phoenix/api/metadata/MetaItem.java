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
    List<MetaField2> children();

    MetaField2 child(int index);

    void addChild(MetaField2 child);

    default void addFields(List<? extends MetaField2> fields) {
        for (MetaField2 f : fields) {
            addChild(f);
        }
    }
}

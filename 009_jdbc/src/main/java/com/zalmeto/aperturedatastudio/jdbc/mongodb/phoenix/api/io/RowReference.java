package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaParentRelationship;

/**
 * A reference for retrieving data from a rowset
 *
 */
public interface RowReference extends RowSet {
    /**
     * A reference is itself a RowSet, so its fields are read by index like a row.
     */
    String REVISION3 = "$Revision$";

    /**
     * Get the described reference field
     *
     * @return The meta reference
     */
    MetaParentRelationship getMetaReferenceField();
}

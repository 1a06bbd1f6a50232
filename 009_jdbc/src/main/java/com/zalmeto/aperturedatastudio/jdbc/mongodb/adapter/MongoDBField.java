/*
 * Common view of a mapped MongoDB field: its simple and qualified names, its parent, a byte key
 * matcher, and flags for array nesting and normalization.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.ByteKeyMatcher;

public interface MongoDBField
{
    boolean isParentArray();

    boolean isParentDocument();

    boolean isNormalizedArray();

    MongoDBField getParentField();

    String getName();

    String getQualifiedName();

    ByteKeyMatcher getKey();
}

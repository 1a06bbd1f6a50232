package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collation;

/**
 * A type whose values compare under a collation: the character types (the collation part of
 * HSQLDB's CharacterType).
 */
public class CollatedType extends TypeLimits {

    private final AbstractStringComparator comparator;

    public CollatedType(int typeCode, long length, AbstractStringComparator comparator, int typeId) {
        super(typeCode, length, 0, typeId);
        this.comparator = comparator;
    }

    @Override
    public AbstractStringComparator getComparator() {
        return comparator;
    }

    @Override
    public Collation getCollation() {
        return comparator;
    }
}

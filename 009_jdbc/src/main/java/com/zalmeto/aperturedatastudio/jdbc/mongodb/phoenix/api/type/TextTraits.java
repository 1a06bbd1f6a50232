/*
 * Text comparison settings: a mutable case-sensitivity flag and the collation, returned as a
 * ColumnRef.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;

public interface TextTraits
{
    boolean isCaseSensitive();
    void setCaseSensitive(boolean isCaseSensitive);
    ColumnRef getCollation();
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A value read from the rows of one source and sent as a constant in the query of another.
 */
public class LiteralValue extends Literal {

    public LiteralValue(Object value, SqlTypes type) {
        super(value, type);
    }
}

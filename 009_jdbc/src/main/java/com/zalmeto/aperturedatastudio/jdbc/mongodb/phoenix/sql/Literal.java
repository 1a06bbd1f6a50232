package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A constant of a statement (after HSQLDB's ExpressionValue).
 */
public class Literal extends DatabaseConnection {

    public Literal(Object value, SqlTypes type) {
        super(VALUE, EMPTY);
        this.value = value;
        this.valueType = type;
    }
}

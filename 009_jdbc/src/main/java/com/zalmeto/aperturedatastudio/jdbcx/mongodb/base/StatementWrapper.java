package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import java.sql.Statement;

/** The statement wrapper the plain factory makes (no finalizer). */
public class StatementWrapper extends BaseStatementWrapper {

    public StatementWrapper(BaseConnectionWrapper connection, Statement statement) {
        super(connection, statement);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

/**
 * A statement that changes the session's state (after HSQLDB's StatementSession): COMMIT,
 * ROLLBACK, SET AUTOCOMMIT and SET SCHEMA.
 */
public class SessionCommand extends CachedStatement {

    static final int COMMIT = 11, ROLLBACK = 62, AUTOCOMMIT = 1101, SCHEMA = 1102;
    static final int GROUP_SESSION = 2007;

    private final Object argument;

    SessionCommand(int type, Object argument) {
        super(type, GROUP_SESSION);
        this.argument = argument;
    }

    @Override
    public QueryResult execute(SqlSession session) {
        switch (type) {
            case COMMIT:
                session.commitInternal(false);
                break;
            case ROLLBACK:
                session.rollbackInternal(false);
                break;
            case AUTOCOMMIT:
                session.setAutoCommit((Boolean) argument);
                break;
            default:
                session.setSchema((String) argument);
                break;
        }
        return QueryResult.UPDATE_ZERO;
    }
}

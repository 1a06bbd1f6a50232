package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

/**
 * A request that goes straight to the data session when the schema map passes statements through:
 * a metadata query in its native form, or a transaction command.
 */
public class MetadataStatement {

    private final SqlSession session;
    private final String sql;
    private final AbstractDataAdapter connection;

    public MetadataStatement(SqlSession session, String sql, AbstractDataAdapter connection) {
        this.session = session;
        this.sql = sql;
        this.connection = connection;
    }

    /** The rows the data session answers the metadata query with. */
    public QueryResult executeQuery() {
        SqlSession owner = session != null ? session : connection.getOwnerSession();
        return connection.executeNativeDQML(owner, connection.getPassthruStatement(sql), sql);
    }

    public void setAutoCommit(boolean autoCommit) {
        connection.setAutoCommit(autoCommit);
    }

    public void commit() {
        connection.commit();
    }

    public void rollback() {
        connection.rollback();
    }
}

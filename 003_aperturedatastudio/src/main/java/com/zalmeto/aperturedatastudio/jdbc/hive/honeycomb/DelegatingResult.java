package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataResult;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;

import java.sql.SQLException;

/** A catalog request answered by one of the connection's result sets, made when it is attached. */
abstract class DelegatingResult extends MetadataResult {
    protected final MetadataArgs args;
    protected HiveResultSet delegate;

    DelegatingResult(MetadataArgs args) {
        this.args = args;
    }

    /** The result set answering the request, for the statement it runs on. */
    protected abstract HiveResultSet create(HoneycombStatement statement) throws SQLException;

    @Override
    public void attach(SessionHandler sessionHandler) {
        super.attach(sessionHandler);
        try {
            delegate = create((HoneycombStatement) sessionHandler);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        delegate.attach(sessionHandler);
    }

    @Override
    public boolean next(int bypassFetch) throws SQLException {
        return !exhausted && delegate.next(bypassFetch);
    }

    @Override
    public CommandHandler getValue(int column, int sqlType) throws SQLException {
        return delegate.getValue(column, sqlType);
    }

    @Override
    public void close() throws SQLException {
        exhausted = true;
        delegate.close();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Diagnostic;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * The data sessions that serve the tables of one SQL session, as the schema map opened them: which
 * session serves each table, the SQL session they belong to once it is attached, the limit of web
 * service calls per statement, the driver's logger, and the warnings handed on to the SQL session.
 */
public class ResultContext {

    private final String driverName;
    private final CallGovernor callGovernor = new CallGovernor();
    private final ArrayList<AbstractDataAdapter> sessions = new ArrayList<AbstractDataAdapter>();
    private final Map<String, AbstractDataAdapter> tables = new HashMap<String, AbstractDataAdapter>();
    private SqlSession owner;

    public ResultContext(String driverName) {
        this.driverName = driverName;
    }

    /** Records that the data session s serves the table. */
    public void addTable(RestSession s, String tableName) {
        if (!sessions.contains(s)) {
            sessions.add(s);
        }
        tables.put(tableName, s);
    }

    /** Binds the data sessions to the SQL session they serve. */
    public void attach(SqlSession session) {
        this.owner = session;
    }

    public SqlSession getOwnerSession() {
        return owner;
    }

    public int size() {
        return sessions.size();
    }

    public AbstractDataAdapter get(int index) {
        return sessions.get(index);
    }

    public AbstractDataAdapter getEntry(int index) {
        return get(index);
    }

    public AbstractDataAdapter getResultSetAt(int index) {
        return get(index);
    }

    /** The data session serving the table; null when none does. */
    public AbstractDataAdapter findFor(TableMeta table) {
        return tables.get(table.getName());
    }

    /** The data session whose schema map's primary schema has that name (ignoring case); null when none. */
    public AbstractDataAdapter findBySchema(String schemaName) {
        for (AbstractDataAdapter session : sessions) {
            if (session.getMetaMap() != null && session.getMetaMap().getPrimarySchema() != null
                    && session.getMetaMap().getPrimarySchema().getName().equalsIgnoreCase(schemaName)) {
                return session;
            }
        }
        return null;
    }

    public CallGovernor getCallGovernor() {
        return callGovernor;
    }

    /** The number of web service calls a statement may make; 0 means no limit. The count restarts. */
    public void setCallLimit(int limit) {
        callGovernor.limit = limit == 0 ? Integer.MAX_VALUE : limit;
        callGovernor.count = 0;
    }

    /** The call depth of the statements; 1 turns the call limit off. */
    public void setCallDepth(int depth) {
        callGovernor.maxDepth = depth;
    }

    /** Each data session checks the statement timeout; the value they accept is returned. */
    public int checkServiceStmtCallLimit(int queryTimeout) {
        int checked = queryTimeout;
        for (AbstractDataAdapter session : sessions) {
            checked = session.checkServiceStmtCallLimit(checked);
        }
        return checked;
    }

    public Logger getLogger() {
        return Logger.getLogger(driverName);
    }

    /** Hands the warning to the SQL session, which reports it with the next result. */
    public void addWarning(PhoenixException warning) {
        if (owner != null) {
            String state = warning.getDetail() != null && warning.getDetail().length() == 5 ? warning.getDetail() : "01000";
            owner.addWarning(new Diagnostic(new SqlException(warning, warning.getMessage(), state, warning.getCode())));
        }
    }
}

/*
 * Serves metadata requests that share one JSON object for all their results: handle gets a
 * connection, which is reused from the driver's connection cache when one exists, and passes it to
 * processRequest. processRequest may run the raw "sql" parameter with offset and limit paging,
 * then add the REST events logged since that statement. When the driver reports isPhoenixDriver it
 * may also add ARC configuration and schema-handler data, and it may run the DatabaseMetaData
 * operation named by "operation". Failures are written under "error" and the reply stays HTTP 200,
 * so clients must check for that key.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.MetaDataUtil;
import com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.MetadataWriter;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Connection Metadata Handler
 */
public class ConnectionMetadataHandler {
    private final BaseDriver driver;
    private final Caller caller;

    /**
     * Matched against the "operation" parameter after upper-casing, so "tables" selects TABLES; an
     * unknown name makes valueOf throw IllegalArgumentException, which handle catches and reports
     * under "error".
     */
    enum MetadataOperation {
        TABLES, ROOT, VIEWS, PROCEDURES, SYNONYMS, DATABASE, COLUMNS, QUERYEXECUTION
    };

    /**
     * Read before the user SQL runs; the ID it returns is the lower bound for EVENTS_SINCE_QUERY,
     * so only events logged after that point are reported.
     */
    static final String LAST_EVENT_ID_QUERY
            = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";

    static final String EVENTS_SINCE_QUERY
            = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";

    static final String ARC_CONFIG_QUERY
            = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

    ConnectionMetadataHandler(BaseDriver d, Caller caller) {
        this.driver = d;
        this.caller = caller;
    }

    public com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response handle(Map<String, String> parms) {
        String url = parms.get("url");
        String sql = parms.get("sql");
        boolean newConnection = getBooleanParam(parms, "reopen", false);

        Connection conn = null;
        JSONObject obj = new JSONObject();
        obj.put("connection", url);
        obj.put("sql", sql);
        // A null cache means no reuse: each request opens its own connection and the finally block
        // in handle closes it.
        CachedConnectionAPI cache = this.driver.getCachedConnection();

        try {
            if (cache != null) {
                // With "reopen" true the cached connection is closed and conn stays null, so the
                // block below opens a fresh connection and caches it in its place.
                if (newConnection) {
                    cache.closeCachedConnection();
                } else {
                    // A null result falls through to opening a new connection below.
                    conn = cache.getOrResetCachedConnection(url);
                }
            }

            if (conn == null) {
                conn = com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.openConnection(driver, url, parms, false);

                if (cache != null) {
                    cache.setCachedConnection(conn, url);
                }
            }
        } catch (Exception e) {
            // The connection is dropped and the cache closed, so a later request does not reuse a
            // connection left over from this failed attempt.
            obj.put("error", e.toString());
            conn = null;

            if (cache != null) {
                cache.closeCachedConnection();
            }
        }

        // Written even when conn is null, in which case identityHashCode gives 0; across calls the
        // same number shows the client that the same cached connection object was used.
        obj.put("connid", System.identityHashCode(conn));

        if (conn != null) {
            try {
                processRequest(conn, obj, sql, parms);
            } catch (Exception e) {
                obj.put("error", e.toString());
            } finally {
                // A cached connection is left open for the next request; only uncached connections
                // are closed here.
                if (cache == null) {
                    com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.close(conn);
                }
            }
        }

        return new com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response().status(200).mime(MIME.JSON).json(obj);
    }

    private void processRequest(Connection conn, JSONObject obj, String sql, Map<String, String> parms)
            throws JSONException, SQLException {

        // getIntParam ignores values that are zero or parse to nothing, so "limit=0" still yields
        // the default of 100 rows.
        int offset = getIntParam(parms, "offset", 0);
        int limit = getIntParam(parms, "limit", 100);
        // With no "schema" parameter the driver's root name is used in upper case, for example a
        // root "demo" becomes "DEMO".
        String currentSchema = parms.getOrDefault("schema", driver.getDriverRootName().toUpperCase());

        if (sql != null) {
            int eventId = runQueryWithLastId(obj, conn, sql, offset, limit);

            // runQueryWithLastId returns -1 when the events table has no ID column, so the event
            // lookup is skipped only in that case.
            if (eventId >= 0) {
                addRestEvents(obj, conn, eventId);
            }
        }

        boolean isPhoenixDriver = driver.isPhoenixDriver();
        // The && chain is evaluated left to right, so the catalog lookup in hasColumn runs only
        // for a Phoenix driver that was asked for "arc_rest".
        boolean includeArcRest = isPhoenixDriver && getBooleanParam(parms, "arc_rest", false)
                && com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.hasColumn(conn, "AUTOREST", "_CONFIGURATION", "CONTENT");
        if (includeArcRest) {
            addArcConfig(obj, conn);
        }

        // Check whether we should also run other ARC queries
        SchemaHandlerAPI schemaHandler = null;
        // All ARC parameters are ignored unless the driver is a Phoenix driver, and a single
        // schema handler is created only when at least one of them is set.
        String arcDetails = isPhoenixDriver ? parms.get("arc_details") : null;
        boolean arcEntities = isPhoenixDriver && getBooleanParam(parms, "arc_entities", false);
        boolean arcRelations = isPhoenixDriver && getBooleanParam(parms, "arc_relations", false);

        if (arcDetails != null || arcEntities || arcRelations) {
            schemaHandler = driver.newSchemaHandler();
        }

        if (arcDetails != null) {
            schemaHandler.addEntityDetails(conn, obj, "arc_details", currentSchema, arcDetails);
        }

        if (arcEntities) {
            schemaHandler.addEntities(conn, obj, "arc_entities", currentSchema);
        }

        if (arcRelations) {
            schemaHandler.addEntities(conn, obj, "arc_relations", currentSchema);
        }

        String operation = parms.get("operation");
        if (operation != null) {
            DatabaseMetaData metaData = conn.getMetaData();

            String catalog = null;
            String type = null;

            // The catalog is passed to the writers only when the driver uses catalogs; otherwise
            // every writer receives null.
            if (MetaDataUtil.usesCatalogs(metaData)) {
                catalog = conn.getCatalog();
            }

            // The "schemaName" parameter is passed as the type argument to every writer; it may be
            // null.
            type = parms.get("schemaName");

            MetadataOperation enumStr = MetadataOperation.valueOf(operation.toUpperCase());
            switch (enumStr) {
                case DATABASE:
                    MetadataWriter.addDatabase(metaData, obj, catalog);
                    break;
                case TABLES:
                    MetadataWriter.addTables(metaData, obj, type, catalog);
                    break;
                case PROCEDURES:
                    // With a "node" parameter the columns of that one procedure are listed;
                    // without it the procedures themselves are listed.
                    String node = parms.get("node");
                    if (node != null) {
                        MetadataWriter.addProcedureColumns(metaData, catalog, type, node, obj);
                    } else {
                        MetadataWriter.addProcedures(metaData, obj, type, catalog);
                    }
                    break;
                case VIEWS:
                    MetadataWriter.addViews(metaData, obj, type, catalog);
                    break;
                case SYNONYMS:
                    MetadataWriter.addSynonyms(metaData, obj, type, catalog);
                    break;
                case ROOT:
                    MetadataWriter.addRoot(obj, type);
                    break;
                case COLUMNS:
                    MetadataWriter.addColumns(metaData, obj, type, catalog, parms.get("node"));
                    break;
                case QUERYEXECUTION:
                    // This operation pages with "start" rather than "offset" but shares "limit";
                    // without a "sqlquery" parameter nothing is added.
                    int start = getIntParam(parms, "start", 0);
                    String sqlValue = parms.get("sqlquery");
                    if (sqlValue != null) {
                        MetadataWriter.addQueryResults(obj, conn, sqlValue, start, limit);
                    }
                    break;
            }
        }
    }

    @SecurityReview(
        date = "2021-05-01",
        reviewer = "dev_user",
        issue = "89:portal-sql-injection"
    )
    private int runQueryWithLastId(
            JSONObject obj, Connection conn, String sql,
            int offset, int limit) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // The last event ID is taken before execute, so events caused by this statement get
            // higher IDs and addRestEvents can find them.
            int lastEventId = getLastEventId(conn);

            // execute returns true when the statement produced a result set; otherwise its update
            // count is reported under "count".
            if (statement.execute(sql)) {
                try (ResultSet rs = statement.getResultSet()) {
                    addResultSet(rs, obj, offset, limit);
                }
            } else {
                try {
                    // getLargeUpdateCount allows counts above the int range; drivers that do not
                    // support it throw UnsupportedOperationException, and the int update count is
                    // used instead.
                    obj.put("count", statement.getLargeUpdateCount());
                } catch (UnsupportedOperationException e) {
                    obj.put("count", statement.getUpdateCount());
                }
            }
            return lastEventId;
        }
    }

    // Assumption: the resultSet is not used elsewhere thus should be closed by the calling code
    private static void addResultSet(ResultSet rs, JSONObject obj, int offset, int limit) throws SQLException {
        // The arrays are attached to obj before they are filled, so the column data is already in
        // place when the loops below add to them.
        JSONArray names = new JSONArray();
        JSONArray types = new JSONArray();
        obj.put("names", names);
        obj.put("types", types);
        int num_columns = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= num_columns; i++) {
            names.put(rs.getMetaData().getColumnLabel(i));
            types.put(ColumnTypes.typeName(rs.getMetaData(), i));
        }

        // Skip over offset rows from the result set
        while (offset > 0 && rs.next()) {
            offset--;
        }

        // Limit the number of rows in the result
        JSONArray rows = new JSONArray();
        obj.put("rows", rows);
        // limit is checked before next(), so the cursor never moves past the last row returned.
        while (limit > 0 && rs.next()) {
            limit--;
            JSONArray row = new JSONArray();
            rows.put(row);
            for (int i = 1; i <= num_columns; i++) {
                addColumnValue(rs, row, i);
            }
        }
    }

    /**
     * Writes column i at index i-1 of the row so JSON positions line up with the "names" array;
     * Boolean and finite numbers keep their JSON types and everything else becomes a string.
     */
    private static void addColumnValue(ResultSet rs, JSONArray row, int i) throws SQLException {
        Object value = rs.getObject(i);
        // wasNull is checked as well as the object, in case getObject returned a non-null value
        // for an SQL NULL.
        if (value != null && !rs.wasNull()) {
            if (value instanceof Boolean) {
                row.put(i-1, ((Boolean) value).booleanValue());
            } else if (value instanceof Number) {
                // A Double or Float that is infinite or NaN is sent as its string form, such as
                // "NaN", because JSON has no literal for these values.
                if ((value instanceof Double
                        && (((Double)value).isInfinite() || ((Double)value).isNaN()))
                    || (value instanceof Float
                        && (((Float)value).isInfinite() || ((Float)value).isNaN()))) {
                    // json does not support infinity or NaN numbers => retrieve the data as a string
                    row.put(i-1, rs.getString(i));
                } else {
                    // big decimal should work for all Number types large enough to be handled by json
                    row.put(i-1, rs.getBigDecimal(i));
                }
            } else {
                // Catch all for other types.
                row.put(i-1, rs.getString(i));
            }
        } else {
            // An explicit null keeps the slot filled, so each row has as many entries as there are
            // columns; the cast selects the put(int, Object) overload.
            row.put(i-1, (Object)null);
        }
    }

    private static int getLastEventId(Connection conn) throws SQLException {
        // The result can be -1 (no ID column, so events are not read), 0 (an empty events table,
        // so every event with a positive ID is returned) or the highest existing ID.
        int eventId = -1;

        if (!com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.hasColumn(conn, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID")) {
            return eventId;
        }

        // Retrieve the last event ID from the result set so that later we can see if the last query
        // has made any REST events
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery(LAST_EVENT_ID_QUERY)) {
                if (rs.next()) {
                    eventId = rs.getInt(1);
                } else {
                    eventId = 0;
                }
            }
        }

        return eventId;
    }

    /**
     * The "response" array is added only when at least one event row exists, so clients see the
     * key only when there are events.
     */
    private void addRestEvents(JSONObject obj, Connection conn, int eventId) throws SQLException {
        try (PreparedStatement pstmt = conn.prepareStatement(EVENTS_SINCE_QUERY)) {
            pstmt.setInt(1, eventId);
            try (ResultSet rs = pstmt.executeQuery()) {
                JSONArray responses = null;
                while(rs.next()) {
                    if (responses == null) {
                        responses = new JSONArray();
                        obj.put("response", responses);
                    }
                    JSONObject rest = new JSONObject();
                    responses.put(rest);
                    rest.put("status", rs.getInt("STATUS"));
                    rest.put("mime", rs.getString("MIME"));
                    rest.put("entity", rs.getString("ENTITY"));
                }
            }
        } catch (SQLException e) {
            // Assume the table is not present
        }
    }
    
    /**
     * Sets "arc_rest" to the CONTENT of the first configuration row; an empty table leaves the key
     * absent.
     */
    private void addArcConfig(JSONObject obj , Connection conn) throws SQLException {
        try(Statement stmt = conn.createStatement()) {
            try(ResultSet rs = stmt.executeQuery(ARC_CONFIG_QUERY)) {
                if (rs.next()) {
                    obj.put("arc_rest", rs.getString(1));
                }
            }
        }
    }

    private static boolean getBooleanParam(Map<String, String> parameters, String name, boolean defaultValue) {
        String value = parameters.get(name);
        // With no such parameter the default is used; any value present is converted by
        // StringUtils.toBoolean.
        return value != null ? StringUtils.toBoolean(value) : defaultValue;
    }


    private static int getIntParam(Map<String, String> parameters, String name, int defaultValue) {
        String value = parameters.get(name);
        Integer number = value != null ? parseInt(value) : null;
        // Missing, digit-free or zero values fall back to the default, for example "0" gives the
        // default and "25" gives 25.
        return number != null && number > 0 ? number : defaultValue;
    }

    /**
     * Keeps only the digit characters and ignores the rest, so "1a2" gives 12, "-5" gives 5, and a
     * string with no digits gives null.
     */
    private static Integer parseInt(String value) {
        Integer number = null;
        for (int idx = 0; idx < value.length(); idx++) {
            char c = value.charAt(idx);
            if (c >= '0' && c <= '9') {
                number = (number == null ? 0 : number * 10) + (c - '0');
            }
        }
        return number;
    }

}

/*
 * Serves a JSON request that runs SQL and metadata queries over a JDBC connection. handleForSchema
 * gets a connection, reusing the driver's cached one unless reopen is requested. populateResponse
 * then fills a single JSONObject in a fixed order: the query result or update count, any REST
 * events the query raised, the AutoREST configuration, schema handler entity output, and at most
 * one metadata operation. Errors from connecting or populating are stored under "error" instead of
 * being thrown, so the reply is always status 200 JSON. Only an uncached connection is closed
 * afterwards; a cached one stays open for later requests.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ConnectionHelper;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.MetaDataUtil;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.MetadataResponses;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.ValueParser;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.annotation.Reviewed;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

public class SqlRequestHandler {

    /**
     * Values named by the "operation" parameter, which is upper-cased before valueOf, so "tables"
     * selects TABLES. An unknown name throws IllegalArgumentException, and handleForSchema records
     * it as the error.
     */
    enum MetadataOperation {
        TABLES, ROOT, VIEWS, PROCEDURES, SYNONYMS, DATABASE, COLUMNS, QUERYEXECUTION
    }

    ;

    private final BaseDriver driver;
    private final Caller     caller;

    /**
     * Reads the highest event ID before a query runs, so that events raised by the query can be
     * found afterwards with EVENTS_AFTER_QUERY.
     */
    static final String LATEST_EVENT_ID_QUERY = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";
    /**
     * The placeholder is bound to the ID read by LATEST_EVENT_ID_QUERY, and events come back
     * oldest first.
     */
    static final String EVENTS_AFTER_QUERY    = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";
    static final String AUTOREST_CONFIG_QUERY = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

    SqlRequestHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Same as handleForSchema with a null schema, which is passed on to DebugRecordHandler only
     * when a new connection is opened.
     */
    public ResponseBuilder handle(Map<String, String> params) {
        return handleForSchema(params, null);
    }

    public ResponseBuilder handleForSchema(Map<String, String> params, String schema) {
        // Read all the parameters passed in.
        String url = params.get("url");
        String sql = params.get("sql");
        // A value that ValueParser reads as true forces a fresh connection; a missing parameter
        // means false.
        boolean reopen = getBooleanParam(params, "reopen", false);

        // Prepare the requested connection.
        Connection connection = null;
        // The URL and SQL are echoed back, so even an error response shows what was asked.
        JSONObject jsonResponse = new JSONObject();
        jsonResponse.put("connection", url);
        jsonResponse.put("sql", sql);

        // Attempt to re-use the cached connection (if any).
        CachedConnectionAPI cachedConnection = this.driver.getCachedConnection();
        try {
            if (cachedConnection != null) {
                // Reopen closes the cached connection and leaves connection null, so the block
                // below opens and caches a new one.
                if (reopen) {
                    cachedConnection.closeCachedConnection();
                } else {
                    // If this yields null, the block below opens a new connection.
                    connection = cachedConnection.getOrResetCachedConnection(url);
                }
            }
            if (connection == null) {
                // The debug record ID is used both to open the connection and as the key stored
                // with it in the cache.
                String uuid = DebugRecordHandler.addDebugRecordParam(this.driver, schema, url);

                // Open a new connection to the database.
                connection = ConnectionHelper.connect(this.driver, uuid, params, false);
                if (cachedConnection != null) {
                    cachedConnection.setCachedConnection(connection, uuid);
                }
            }
        } catch (Exception e) {
            // A failed connect is reported in the JSON, and the cache is closed so the next
            // request starts from a fresh connection.
            jsonResponse.put("error", e.toString());
            connection = null;
            if (cachedConnection != null) {
                cachedConnection.closeCachedConnection();
            }
        }
        // With no connection this records System.identityHashCode(null), which is 0.
        jsonResponse.put("connid", System.identityHashCode(connection));
        if (connection != null) {
            // Now actually do stuff.
            try {
                populateResponse(connection, jsonResponse, sql, params);
            } catch (Exception e) {
                jsonResponse.put("error", e.toString());
            } finally {
                // A cached connection belongs to the driver's cache and must stay open; only a
                // connection opened without a cache is closed here.
                if (cachedConnection == null) {
                    try {
                        connection.close();
                    } catch (SQLException e) {
                        // Ignore close failures on an uncached connection.
                    }
                }
            }
        }
        // Status is 200 even when "error" is set, so callers must inspect the JSON.
        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .json(jsonResponse);
    }

    /**
     * Adds each requested section to the response in turn; the AutoREST and schema handler parts
     * run only for a Phoenix driver. Any exception stops the remaining sections and is caught by
     * handleForSchema, so sections added before it stay in the response.
     */
    private void populateResponse(Connection connection, JSONObject jsonResponse, String sql, Map<String, String> params) throws JSONException, SQLException {
        // Read all the parameters passed in.
        int start = getIntParam(params, "offset", 0);
        // Both values go through getIntParam, so missing or zero values fall back to offset 0 and
        // limit 100.
        int max = getIntParam(params, "limit", 100);

        // Get the schema, defaulting to the driver's root name.
        String docSchema = params.getOrDefault("schema",
                this.driver.getDriverRootName().toUpperCase());

        // First execute the query, if any.
        if (sql != null) {
            // lastId is -1 when the events view is missing, and in that case the events lookup is
            // skipped.
            int lastId = executeSql(jsonResponse, connection, sql, start, max);

            // If the events view exists, report the events raised after the query.
            if (lastId >= 0) {
                addEventsAfter(jsonResponse, connection, lastId);
            }
        }

        // If requested and available, add the AutoREST configuration.
        boolean arcRest = this.driver.isPhoenixDriver()
                && getBooleanParam(params, "arc_rest", false)
                && ConnectionHelper.hasColumn(connection, "AUTOREST", "_CONFIGURATION", "CONTENT");
        // The column check is evaluated last, so the database is only queried when both the driver
        // type and the parameter allow it.
        if (arcRest) {
            // Retrieve the AUTOREST configuration content.
            addAutorestConfig(jsonResponse, connection);
        }

        // Then handle any schema handler requests.
        SchemaHandlerAPI schemaHandler = null;
        String entityName = this.driver.isPhoenixDriver() ? params.get("arc_details") : null;
        boolean entities = this.driver.isPhoenixDriver() && getBooleanParam(params, "arc_entities", false);
        boolean relations = this.driver.isPhoenixDriver() && getBooleanParam(params, "arc_relations", false);
        // A single schema handler is created and shared by all three requests, and only when at
        // least one of them is made.
        if (entityName != null || entities || relations) {
            schemaHandler = this.driver.newSchemaHandler();
        }
        if (entityName != null) {
            schemaHandler.addEntityDetails(connection, jsonResponse, "arc_details", docSchema, entityName);
        }
        if (entities) {
            schemaHandler.addEntities(connection, jsonResponse, "arc_entities", docSchema);
        }
        if (relations) {
            schemaHandler.addEntitiesWithRelations(connection, jsonResponse, "arc_relations", docSchema);
        }

        // Then handle any metadata/schema requests.
        String operation = params.get("operation");
        if (operation != null) {
            DatabaseMetaData metadata = connection.getMetaData();
            // The catalog is passed as null unless the database reports that it uses catalogs.
            String catalog = MetaDataUtil.usesCatalogs(metadata) ? connection.getCatalog() : null;
            String schema = params.get("schemaName");
            // An operation name that matches no constant throws here before any metadata is added.
            switch (MetadataOperation.valueOf(operation.toUpperCase())) {
                case DATABASE:
                    MetadataResponses.addDatabase(metadata, jsonResponse, catalog);
                    break;
                case TABLES:
                    MetadataResponses.addTables(metadata, jsonResponse, schema, catalog);
                    break;
                case VIEWS:
                    MetadataResponses.addViews(metadata, jsonResponse, schema, catalog);
                    break;
                case PROCEDURES:
                    String node = params.get("node");
                    if (node != null) {
                        // With a node, the details of that procedure are returned; otherwise the
                        // list of procedures in the schema is returned.
                        MetadataResponses.addProcedureDetails(metadata, catalog, schema, node, jsonResponse);
                    } else {
                        MetadataResponses.addProcedures(metadata, jsonResponse, schema, catalog);
                    }
                    break;
                case SYNONYMS:
                    MetadataResponses.addSynonyms(metadata, jsonResponse, schema, catalog);
                    break;
                case ROOT:
                    MetadataResponses.addRoot(jsonResponse, schema);
                    break;
                case COLUMNS:
                    node = params.get("node");
                    MetadataResponses.addColumns(metadata, jsonResponse, schema, catalog, node);
                    break;
                case QUERYEXECUTION:
                    // QUERYEXECUTION pages with the "start" parameter instead of "offset", but
                    // reuses the limit read above.
                    start = getIntParam(params, "start", 0);
                    final String sqlquery = params.get("sqlquery");
                    if (sqlquery != null) {
                        MetadataResponses.executeQuery(jsonResponse, connection, sqlquery, start, max);
                    }
                    break;
            }
        }
    }

    /**
     * Runs one SQL string and adds either its result set or its update count. It returns the
     * highest event ID read before execution: -1 without the events view, 0 with an empty view.
     */
    @Reviewed(date = "2021-05-01", reviewer = "jdoe", ticket = "89:portal-sql-injection")
    private int executeSql(JSONObject jsonResponse, Connection connection, String sql, int start, int max) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The ID is read before execute, so that events raised by this statement have larger
            // IDs.
            int returnId = latestEventId(connection);
            // execute returns true when the first result is a result set; only that first result
            // is reported.
            if (statement.execute(sql)) {
                try (java.sql.ResultSet rs = statement.getResultSet()) {
                    // Populate the response with query results.
                    addResultSet(rs, jsonResponse, start, max);
                }
            } else {
                // Attempt to get the large update count - if this fails
                // then fall back to the int update count.
                try {
                    // The default getLargeUpdateCount in java.sql.Statement throws
                    // UnsupportedOperationException, so drivers that lack it fall back to the int
                    // count.
                    jsonResponse.put("count", statement.getLargeUpdateCount());
                } catch (UnsupportedOperationException e) {
                    jsonResponse.put("count", statement.getUpdateCount());
                }
            }
            return returnId;
        }
    }

    /**
     * Writes the column labels and types, then the rows as arrays of values. For example, offset
     * 10 and limit 100 skip ten rows and return up to the next 100, that is rows 11 to 110.
     * Running out of rows ends either loop early.
     */
    private static void addResultSet(java.sql.ResultSet rs, JSONObject jsonResponse, int start, int max) throws SQLException {
        JSONArray names = new JSONArray();
        JSONArray types = new JSONArray();
        jsonResponse.put("names", names);
        jsonResponse.put("types", types);

        int num = rs.getMetaData().getColumnCount();
        for (int c = 1; c <= num; c++) {
            names.put(rs.getMetaData().getColumnLabel(c));
            types.put(ColumnTypes.typeOf(rs.getMetaData(), c));
        }

        // Skip to the first row as requested.
        while (start > 0 && rs.next()) {
            start -= 1;
        }

        JSONArray rows = new JSONArray();
        // "rows" is always present, and it is empty when no rows remain after skipping.
        jsonResponse.put("rows", rows);
        while (max > 0 && rs.next()) {
            max -= 1;
            JSONArray row = new JSONArray();
            rows.put(row);
            for (int i = 1; i <= num; i++) {
                addColumnValue(rs, row, i);
            }
        }
    }

    /**
     * JDBC columns are 1-based while JSON arrays are 0-based, hence the index column - 1 in each
     * branch.
     */
    private static void addColumnValue(java.sql.ResultSet rs, JSONArray row, int column)
            throws SQLException {
        Object o = rs.getObject(column);
        // wasNull is checked as well as the returned object itself.
        if (o == null || rs.wasNull()) {
            row.put(column - 1, (Object) null); // Avoid ambiguity
        } else if (o instanceof Boolean) {
            row.put(column - 1, ((Boolean) o).booleanValue());
        } else if (o instanceof Number) {
            // NaN and infinite values cannot be held in a BigDecimal and are not valid JSON
            // numbers, so they are sent in their string form.
            if (o instanceof Double && (((Double) o).isInfinite() || ((Double) o).isNaN())) {
                row.put(column - 1, rs.getString(column));
            } else if (o instanceof Float && (((Float) o).isInfinite() || ((Float) o).isNaN())) {
                row.put(column - 1, rs.getString(column));
            } else {
                // Other numbers go through getBigDecimal, so integers and decimals keep their
                // exact digits.
                row.put(column - 1, rs.getBigDecimal(column));
            }
        } else {
            // Any other type, such as dates or binary, is sent in the driver's string form.
            row.put(column - 1, rs.getString(column));
        }
    }

    /**
     * Returns -1 when the events view has no ID column, 0 when the view is empty, and the highest
     * ID otherwise.
     */
    private static int latestEventId(Connection connection) throws SQLException {
        // Without the events view there are no events; report -1.
        if (!ConnectionHelper.hasColumn(connection,
                "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID")) {
            return -1;
        }

        try (Statement statement = connection.createStatement();
             java.sql.ResultSet rs = statement.executeQuery(LATEST_EVENT_ID_QUERY)) {
            // With 0, the later "ID > ?" filter selects every event with a positive ID.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Adds a "response" array with status, mime and entity for each event after lastId. The key is
     * added only when at least one event exists, and any SQL error leaves the response without it.
     */
    private void addEventsAfter(JSONObject jsonResponse, Connection connection, int lastId)
            throws SQLException {
        JSONArray eventsAfter = null;

        try (PreparedStatement statement = connection.prepareStatement(EVENTS_AFTER_QUERY)) {
            statement.setInt(1, lastId);
            try (java.sql.ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    if (eventsAfter == null) {
                        eventsAfter = new JSONArray();
                        jsonResponse.put("response", eventsAfter);
                    }

                    JSONObject info = new JSONObject();
                    eventsAfter.put(info);
                    info.put("status", rs.getInt("STATUS"));
                    info.put("mime", rs.getString("MIME"));
                    info.put("entity", rs.getString("ENTITY"));
                }
            }
        } catch (SQLException e) {
            // Ignore the issue - the SYSTEM_REST_EVENTS view may have vanished.
        }
    }

    /**
     * Only the first row's content is used; with no rows, "arc_rest" is not added.
     */
    private void addAutorestConfig(JSONObject jsonResponse, Connection connection)
            throws SQLException {
        try (Statement statement = connection.createStatement();
             java.sql.ResultSet rs = statement.executeQuery(AUTOREST_CONFIG_QUERY)) {
            if (rs.next()) {
                jsonResponse.put("arc_rest", rs.getString(1));
            }
        }
    }

    /**
     * A missing parameter yields the default, while a present one is always parsed, so an explicit
     * false overrides a true default.
     */
    private static boolean getBooleanParam(Map<String, String> from, String name, boolean _default) {
        String value = from.get(name);
        if (value == null) {
            return _default;
        } else {
            return ValueParser.parseBoolean(value);
        }
    }

    /**
     * Keeps only the decimal digits of the value and reads them as one number, ignoring other
     * characters, so " 25 " gives 25. Zero or no digits at all gives the default, so a limit of
     * "0" means 100.
     */
    private static int getIntParam(Map<String, String> from, String name, int _default) {
        String value = from.get(name);
        if (value == null) {
            return _default;
        }

        Integer parsed = null;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                if (parsed == null) {
                    parsed = 0;
                } else {
                    parsed *= 10;
                }
                parsed += c - '0';
            }
        }
        if (parsed != null && parsed > 0) {
            return parsed;
        }
        return _default;
    }
}

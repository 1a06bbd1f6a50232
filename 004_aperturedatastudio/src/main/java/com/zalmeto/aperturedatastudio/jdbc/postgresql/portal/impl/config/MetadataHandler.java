/*
 * Answers a portal request with one JSON object built on a single JDBC connection. handle gets the
 * connection, reusing or replacing the driver's cached one when a cache provider exists, and
 * runOperations then fills the object in a fixed order. The order is the optional sql statement
 * with its paged rows or update count, any REST events it produced, the ARC configuration and
 * entity details, and last one DatabaseMetaData listing chosen by the operation parameter.
 * Failures in either step are written under the error key instead of being thrown, and the reply
 * is a status 200 JSON response.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show.ColumnTypeResolver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.MetaDataUtils;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.MetadataListings;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.BooleanUtils;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Handles metadata requests: catalog browsing, SQL execution and Phoenix-specific details.
 */
public class MetadataHandler {
    private final BaseDriver driver;
    private final Caller caller;

    /**
     * Values accepted from the operation parameter. runOperations upper-cases the parameter before
     * valueOf, so "tables" selects TABLES. An unknown name throws IllegalArgumentException, which
     * handle reports under error.
     */
    enum MetadataOperation {
        TABLES, ROOT, VIEWS, PROCEDURES, SYNONYMS, DATABASE, COLUMNS, QUERYEXECUTION
    }

    /**
     * Gives the highest event id before a statement runs, so addRestEvents can later select only
     * the events recorded after it.
     */
    static final String latestEventIdQuery = "SELECT TOP 1 ID FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS ORDER BY ID DESC";
    /**
     * The placeholder takes the id captured by latestEventIdQuery, and ordering by ID lists the
     * events in the order they were recorded.
     */
    static final String restEventsQuery = "SELECT STATUS,ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE ID > ? ORDER BY ID";
    static final String arcConfigQuery = "SELECT TOP 1 CONTENT FROM AUTOREST._CONFIGURATION";

    MetadataHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Handles metadata requests.
     */
    public HttpResponse handle(Map<String, String> params) {
        // db is the JDBC URL of the connection to use
        String db = params.get("url");

        String sql = params.get("sql");
        // With reopen set, the cached connection is closed and none is fetched, so con stays null
        // and a new connection is opened and cached below.
        boolean reopen = getBooleanParam(params, "reopen", false);

        Connection con = null;
        String errorString = null;

        JSONObject respObj = new JSONObject();
        respObj.put("connection", db);
        respObj.put("sql", sql);

        CachedConnectionAPI cachedConnProvider = driver.getCachedConnection();

        try {
            if (cachedConnProvider != null) {
                if (reopen) {
                    cachedConnProvider.closeCachedConnection();
                } else {
                    con = cachedConnProvider.getOrResetCachedConnection(db);
                }
            }

            // con is still null when there is no cache provider, on reopen, or when the cache
            // returned none; the newly opened connection then becomes the cached one.
            if (con == null) {
                con = ConnectionUtils.openConnection(this.driver, db, params, false);
                if (cachedConnProvider != null) {
                    cachedConnProvider.setCachedConnection(con, db);
                }
            }
        } catch (Exception e) {
            errorString = e.toString();
            respObj.put("error", errorString);
            con = null;

            // A failed open also drops any cached connection, so the next request starts from a
            // new one.
            if (cachedConnProvider != null) {
                cachedConnProvider.closeCachedConnection();
            }
        }

        // System.identityHashCode(null) is 0, so connid is 0 when no connection was obtained.
        // Otherwise equal ids show that requests shared the cached connection.
        respObj.put("connid", System.identityHashCode(con));

        if (con != null) {
            try {
                runOperations(con, respObj, sql, params);
            } catch (Exception e) {
                respObj.put("error", e.toString());
            } finally {
                // A cached connection is left open for later requests; only a connection made
                // without a cache provider is closed here.
                if (cachedConnProvider == null) {
                    try {
                        con.close();
                    } catch (SQLException e) {
                        // ignore close failure
                    }
                }
            }
        }

        return new HttpResponse()
                .status(200)
                .mime(MIME.JSON)
                .json(respObj);
    }

    /**
     * Each output is added only when its parameter asks for it, so one request can combine a
     * statement, ARC details and a metadata listing in the same respObj.
     */
    private void runOperations(Connection con, JSONObject respObj, String sql, Map<String, String> params) throws JSONException, SQLException {
        // Paging of the result rows
        int rowOffset = getIntParam(params, "offset", 0);
        // Defaults are offset 0 and limit 100. getIntParam also falls back to these for values
        // with no digits or a value of 0.
        int limit = getIntParam(params, "limit", 100);

        // Schema filter setting
        String schema = params.getOrDefault("schema", driver.getDriverRootName().toUpperCase());

        if (sql != null) {
            // A return of -1 means the event table has no ID column, so the REST event lookup is
            // skipped.
            int latestEventId = executeAndCount(respObj, con, sql, rowOffset, limit);
            if (latestEventId >= 0) {
                addRestEvents(respObj, con, latestEventId);
            }
        }

        // Get configuration data for ARC
        boolean arc_rest = driver.isPhoenixDriver() && getBooleanParam(params, "arc_rest", false) && ConnectionUtils.hasColumn(con, "AUTOREST", "_CONFIGURATION",  "CONTENT");
        // ARC configuration is read only for a driver where isPhoenixDriver is true, when arc_rest
        // is requested, and when AUTOREST._CONFIGURATION has a CONTENT column.
        if (arc_rest) {
            addArcConfig(respObj, con);
        }

        SchemaHandlerAPI schemaHandler = null;
        String arc_details = driver.isPhoenixDriver()
                ? params.get("arc_details") : null;
        boolean arc_entities = driver.isPhoenixDriver()
                && getBooleanParam(params, "arc_entities", false);
        boolean arc_relations = driver.isPhoenixDriver()
                && getBooleanParam(params, "arc_relations", false);

        // A schema handler is created only when at least one of the three ARC outputs is
        // requested, so it is non-null in each branch below.
        if (arc_details != null || arc_entities || arc_relations) {
            schemaHandler = this.driver.newSchemaHandler();
        }

        if(arc_details != null) {
            schemaHandler.addEntityDetails(con, respObj,"arc_details", schema, arc_details);
        }
        if(arc_entities) {
            schemaHandler.addEntities(con, respObj, "arc_entities", schema);
        }
        if(arc_relations) {
            schemaHandler.addEntities(con, respObj, "arc_relations", schema);
        }


        // The operations below mostly use DatabaseMetaData. Any exception they throw
        // has its text returned to the client.

        String operation = params.get("operation");
        if(operation != null) {
            DatabaseMetaData dbMeta = con.getMetaData();

            // The catalog filter is the connection's current catalog when the database uses
            // catalogs, and null otherwise.
            String searchRelCat = MetaDataUtils.usesCatalogs(dbMeta)
                    ? con.getCatalog() : null ;

            String searchVm = params.get("schemaName");

            // Only one listing runs per request.
            switch(MetadataOperation.valueOf(operation.toUpperCase())) {

                case DATABASE:
                    MetadataListings.listDatabase(dbMeta, respObj, searchRelCat);
                    break;

                case TABLES: {
                    MetadataListings.listTables(dbMeta, respObj, searchVm, searchRelCat);
                    break;
                }

                /*
                  Procedures Node
                 */
                case PROCEDURES: {
                    String node = params.get("node");
                    if (node != null) {
                        MetadataListings.listProcedureColumns(dbMeta, searchRelCat, searchVm, node, respObj);
                    } else {
                        MetadataListings.listProcedures(dbMeta, respObj, searchVm, searchRelCat);
                    }
                    break;
                }

                case VIEWS: {
                    MetadataListings.listViews(dbMeta, respObj, searchVm, searchRelCat);
                    break;
                }

                case SYNONYMS: {
                    MetadataListings.listSynonyms(dbMeta, respObj, searchVm, searchRelCat);
                    break;
                }

                case ROOT:
                    MetadataListings.listRoot(respObj, searchVm);
                    break;

                case COLUMNS: {
                    MetadataListings.listColumns(dbMeta, respObj, searchVm, searchRelCat, params.get("node"));
                    break;
                }

                // Executing a SQL query
                case QUERYEXECUTION: {
                    // start is the first row id passed to executeQuery, and limit is the same page
                    // size used for the sql parameter.
                    int id = getIntParam(params, "start", 0);
                    String sqlquery = params.get("sqlquery");
                    if (sqlquery != null) {
                        MetadataListings.executeQuery(respObj, con, sqlquery, id, limit);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Runs the request's SQL text as given. It writes either result rows under names, types and
     * rows, or the update count under count, and returns the event id captured beforehand.
     */
    @SecurityReview(date="2021-05-01", author="jdoe", issue="89:portal-sql-injection")
    private int executeAndCount(JSONObject respObj, Connection con, String sql, int offset, int limit) throws SQLException {

        int latestEventId;

        try (Statement stmt = con.createStatement()) {
            // The id is read before execute, so events recorded by this statement have larger ids.
            latestEventId = latestEventId(con);
            if (stmt.execute(sql)) {
                try (ResultSet rset = stmt.getResultSet()) {
                    addResultSet(rset,respObj,offset,limit);
                }
            } else {
                // getLargeUpdateCount is tried first; drivers that do not implement it throw
                // UnsupportedOperationException, and the int count is used instead.
                try {
                    respObj.put("count", stmt.getLargeUpdateCount());
                } catch (java.lang.UnsupportedOperationException e) {
                    respObj.put("count", stmt.getUpdateCount());
                }
            }
        }

        return latestEventId;
    }

    /**
     * Writes every column label and type name, skips rowOffset rows, then copies up to limit rows.
     * With offset 10 and limit 100, rows 11 to 110 are returned. An offset past the end leaves
     * rows empty while names and types are still filled.
     */
    private static void addResultSet(ResultSet rset, JSONObject respObj, int rowOffset, int limit) throws SQLException {
        JSONArray row;
        JSONArray names = new JSONArray();
        JSONArray types = new JSONArray();
        respObj.put("names", names);
        respObj.put("types", types);
        int colCount = rset.getMetaData().getColumnCount();
        for (int n = 1; n <= colCount; n++) {
            names.put(rset.getMetaData().getColumnLabel(n));
            types.put(ColumnTypeResolver.typeName(rset.getMetaData(), n));
        }
        while (rowOffset > 0 && rset.next())
            rowOffset--;
        JSONArray rows = new JSONArray();
        respObj.put("rows", rows);
        while (limit > 0 && rset.next()) {
            limit--;
            row = new JSONArray();
            rows.put(row);
            for (int n = 1; n <= colCount; n++) {
                addValue(rset, row, n);
            }
        }
    }

    /**
     * JDBC columns are 1-based and JSON array slots 0-based, hence n-1. Booleans stay booleans,
     * and other non-numeric values are sent as strings.
     */
    private static void addValue(ResultSet rset, JSONArray row , int n) throws SQLException{
        Object obj = rset.getObject(n);
        if (obj == null || rset.wasNull()) {
            row.put(n-1, (Object)null);
        } else if (obj instanceof Boolean) {
            row.put(n-1, ((Boolean)obj).booleanValue());
        } else if (obj instanceof Number) {
            // Infinite and NaN values have no JSON number form, so they are sent as the driver's
            // text. Other numbers go through getBigDecimal to keep their exact digits.
            if (obj instanceof Double && (((Double)obj).isInfinite() || ((Double)obj).isNaN())) {
                row.put(n-1, rset.getString(n));
            } else if (obj instanceof Float && (((Float)obj).isInfinite() || ((Float)obj).isNaN())) {
                row.put(n-1, rset.getString(n));
            } else {
                row.put(n-1, rset.getBigDecimal(n));
            }
        }else{
            row.put(n-1, rset.getString(n));
        }
    }

    /**
     * Returns -1 when SYSTEM_REST_EVENTS has no ID column, 0 when the table has no rows, and
     * otherwise the highest id.
     */
    private static int latestEventId(Connection con) throws SQLException{
        boolean canFindEvents = ConnectionUtils.hasColumn(con, "INFORMATION_SCHEMA", "SYSTEM_REST_EVENTS", "ID");

        if(!canFindEvents)
            return -1;

        try( Statement stmt = con.createStatement();
             ResultSet rset = stmt.executeQuery(latestEventIdQuery);  ) {
            return rset.next() ? rset.getInt(1) : 0;
        }
    }

    /**
     * Adds one object with status, mime and entity for each event after latestEventId. The
     * response key is created at the first row only, so it is absent when no events follow.
     */
    private void addRestEvents(JSONObject respObj, Connection con, int latestEventId) throws SQLException {
        // Some servers do not store these details in SYSTEM_REST_EVENTS; the SQLException is then ignored.

        try {
            try (PreparedStatement prep = con.prepareStatement(restEventsQuery)) {
                prep.setInt(1, latestEventId);
                try(ResultSet rset = prep.executeQuery()) {
                    JSONObject response;
                    JSONArray responses = null;
                    while (rset.next()) {
                        if (responses == null) {
                            responses = new JSONArray();
                            respObj.put("response", responses);
                        }
                        response = new JSONObject();
                        responses.put(response);
                        response.put("status", rset.getInt("STATUS"));
                        response.put("mime", rset.getString("MIME"));
                        response.put("entity", rset.getString("ENTITY"));
                    }
                }
            }
        }
        catch(SQLException ex) {
            // Not an error; nothing to report.
        }
    }

    /**
     * Stores the first CONTENT value under arc_rest; an empty table adds nothing.
     */
    private void addArcConfig(JSONObject respObj, Connection con) throws SQLException {

        try(Statement stmt = con.createStatement();
            ResultSet rset = stmt.executeQuery(arcConfigQuery)) {

            if(rset.next()) {
                respObj.put("arc_rest", rset.getString(1));
            }
        }
    }

    /**
     * A missing parameter yields the default.
     */
    private static boolean getBooleanParam(Map<String,String> params, String name, boolean defalt) {
        String val = params.get(name);
        return val == null ? defalt : BooleanUtils.parseBoolean(val);
    }

    /**
     * Builds the number from its decimal digits alone and skips any other character, so "1a2"
     * gives 12 and "-5" gives 5. No digits, a value of 0, or a sum that wraps to zero or below
     * returns the default.
     */
    private static int getIntParam(Map<String,String> params, String name, int defalt) {
        String val = params.get(name);
        if(val == null)
            return defalt;
        Integer ival = null;
        for(int x=0; x<val.length(); x++) {
            char c = val.charAt(x);
            if(c < '0' || c > '9')
                continue;
            ival = (ival == null ? 0 : ival*10) + (c - '0');
        }
        return ival == null || ival <= 0 ? defalt : ival;
    }
}

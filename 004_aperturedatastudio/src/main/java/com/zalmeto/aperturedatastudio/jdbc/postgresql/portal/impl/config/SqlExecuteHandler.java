/*
 * Runs one SQL statement on a newly opened connection and returns its outcome as JSON. fetchRows
 * records column labels, type names and up to top rows as strings, or an update-count message for
 * other statements. When the server's SYSTEM_REST_EVENTS table has an ENTITY column,
 * addEntityResponse then looks up the event recorded for exactly this SQL text and adds its entity
 * and MIME type. The connection is closed after each request, and open or execution failures are
 * reported under error in a status 200 reply.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show.ColumnTypeResolver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.ConnectionUtils;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.StringUtil;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * SQL execution with REST event detection.
 */
public class SqlExecuteHandler {

    private final BaseDriver driver;
    private final Caller caller;

    /*
     * Default query used when neither the request nor the driver supplies one.
     */
    private static final String tableListQuery = "SELECT t.TABLE_SCHEM,t.TABLE_NAME " +
            "FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') " +
            "AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";

    /**
     * SQL to retrieve the REST event recorded for a statement in SYSTEM_REST_EVENTS.
     */
     static final String restEventQuery = "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";

    /**
     * SQL to test query the metadata for the ENTITY column in SYSTEM_REST_EVENTS.
     */
    private static final String entityColumnQuery = "SELECT t.COLUMN_NAME FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t WHERE t.TABLE_SCHEM = 'INFORMATION_SCHEMA' AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' AND t.COLUMN_NAME='ENTITY'";

    SqlExecuteHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Handles SQL executions.
     */
    public HttpResponse handle(Map<String, String> params) {
        // dv names the connection; it is echoed under connection and passed to openConnection.
        String conName = params.get("dv");
        // top defaults to 100. parseIntParam keeps negative values, and these make fetchRows run a
        // fixed statement instead of the request's SQL.
        Integer top = parseIntParam(params, "top", 100);

        String sql = params.get("sql");
        Connection con = null;
        String errorString = null;

        // An empty or missing sql is replaced by the driver's test query, or by tableListQuery
        // when the driver has none.
        if (StringUtil.isNullOrEmpty(sql)) {
            String uiTestConnectQuery = driver.getUITestConnectQuery();
            sql = StringUtil.isNullOrEmpty(uiTestConnectQuery) ? tableListQuery : uiTestConnectQuery;
        }

        JSONObject respObj = new JSONObject();
        respObj.put("connection", conName);
        respObj.put("sql", sql);

        try {
            con = ConnectionUtils.openConnection(this.driver, conName, params, false);
        } catch (Exception e) {
            errorString = e.getMessage();
            respObj.put("error", errorString);
            con = null;
        }

        if (con != null) {
            try {
                fetchRows(con, sql, top, respObj);
                // The event lookup runs only after fetchRows succeeds, and only where the event
                // table has an ENTITY column.
                if (hasEntityColumn(con)) {
                    addEntityResponse(con, sql, respObj);
                }
            } catch (Exception e) {
                respObj.put("error", e.getMessage());
            } finally {
                ConnectionUtils.close(con);
            }
        }

        return new HttpResponse()
                .status(200)
                .mime(MIME.JSON)
                .json(respObj);
    }

    /**
     * The rows array is added before execution, so it is present, possibly empty, even for update
     * statements.
     */
    @SecurityReview(date = "2021-05-01", author = "jdoe", issue = "89:portal-sql-injection")
    private void fetchRows(Connection con, String sql, Integer top, JSONObject respObj) throws SQLException {

        JSONArray row;
        JSONArray rows = new JSONArray();
        respObj.put("rows", rows);

        String sqlToRun = "SELECT * FROM NULL";
        // A top of 0 or more runs the request's SQL; a negative top runs the fixed statement
        // instead.
        if(top.intValue() >= 0) {
            sqlToRun = sql;
        }

        try (Statement stmt = con.createStatement()) {
            if (stmt.execute(sqlToRun)) {
                try (ResultSet rset = stmt.getResultSet()) {
                    JSONArray names = new JSONArray();
                    JSONArray types = new JSONArray();
                    respObj.put("names", names);
                    respObj.put("types", types);
                    int colCount = rset.getMetaData().getColumnCount();
                    for (int n = 1; n <= colCount; n++) {
                        names.put(rset.getMetaData().getColumnLabel(n));
                        types.put(ColumnTypeResolver.typeName(rset.getMetaData(), n));
                    }
                    int rows_fetched = 0;
                    // rset.next() is evaluated before the count, so with top 2 the counts 0 and 1
                    // pass and the third row is read but not added. Every value is copied with
                    // getString.
                    while (rset.next() && rows_fetched++ < top) {
                        row = new JSONArray();
                        rows.put(row);
                        for (int n = 1; n <= colCount; n++) {
                            row.put(rset.getString(n));
                        }
                    }
                }
            } else {
                // A non-query statement reports its update count inside a sentence under
                // information, not as a number.
                int updateCount = stmt.getUpdateCount();
                respObj.put("information",
                        String.format("Statement executed successfully. The number of affected rows was %d.", updateCount));
            }
        }
    }

    private void addEntityResponse(Connection con, String sql, JSONObject respObj) throws SQLException {
        // Matches the event by exact SQL text, including any default query substituted in handle,
        // and reports only the first matching row.
        try (PreparedStatement prep = con.prepareStatement(restEventQuery)) {
            prep.setString(1, sql);
            try (ResultSet rset = prep.executeQuery()) {
                if (rset.next()) {
                    respObj.put("entityResponse", rset.getString("ENTITY"));
                    respObj.put("responseType", rset.getString("MIME"));
                }
            }
        }
    }

    /**
     * Any SQLException, for example when SYSTEM_COLUMNS cannot be queried, is treated as the
     * column being absent.
     */
    private boolean hasEntityColumn(Connection con) {
        // Do we have the ENTITY column in this version or not?

        try (PreparedStatement prep = con.prepareStatement(entityColumnQuery)) {
            try (ResultSet rset = prep.executeQuery()) {
                return rset.next();
            }
        } catch(SQLException ex) {
            return false;
        }
    }

    /**
     * Trims the value and parses it with Integer.parseInt, so "-1" stays -1 and " 25 " gives 25.
     * Unparseable text or 0 returns the default, so "abc" gives 100 for top.
     */
    private int parseIntParam(Map<String,String> params, String name, int defalt) {
        String val = params.get(name);
        if(val == null)
            return defalt;
        int ival;
        try {
            ival = Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return defalt;
        }
        return ival == 0 ? defalt : ival;
    }
}

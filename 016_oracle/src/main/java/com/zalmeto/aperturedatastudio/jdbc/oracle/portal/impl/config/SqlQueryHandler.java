/*
 * Runs one SQL statement on a new connection for the "dv" connection ID and returns at most "top"
 * rows, with every value as a string. An empty "sql" falls back to the driver's UI test connect
 * query, and to a listing of user tables when that is empty too. When the REST events table has an
 * ENTITY column, it also adds the entity and MIME type of the first event logged for that exact
 * SQL text. The connection is closed after each call, and failures go under "error" in a reply
 * that is still HTTP 200.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.show.ColumnTypes;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.annotation.SecurityReview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * SQL Query Handler
 */
public class SqlQueryHandler {
    private final BaseDriver driver;
    private final Caller caller;

    /**
     * Lists schema and table names, leaving out the INFORMATION_SCHEMA and SYSTEM_LOBS schemas and
     * the _CONFIGURATION table.
     */
    private static final String TABLE_LIST_QUERY = "SELECT t.TABLE_SCHEM,t.TABLE_NAME "
            + "FROM INFORMATION_SCHEMA.SYSTEM_TABLES t "
            + "WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') "
            + "AND t.TABLE_NAME <> '_CONFIGURATION' "
            + "ORDER BY 1,2";

    static final String REST_EVENT_ENTITY_QUERY
            = "SELECT TOP 1 ENTITY,MIME FROM INFORMATION_SCHEMA.SYSTEM_REST_EVENTS WHERE SQL = ?";

    private static final String ENTITY_COLUMN_CHECK_QUERY
            = "SELECT t.COLUMN_NAME "
            + "FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS t WHERE "
            + "t.TABLE_SCHEM = 'INFORMATION_SCHEMA' "
            + "AND t.TABLE_NAME = 'SYSTEM_REST_EVENTS' "
            + "AND t.COLUMN_NAME='ENTITY'";

    SqlQueryHandler(BaseDriver d, Caller caller) {
        this.driver = d;
        this.caller = caller;
    }

    public com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response runQuery(Map<String, String> parms) {
        String conid = parms.get("dv");
        // A missing value, or one that parses to zero, gives 100, so top is at least 1 here.
        Integer top = getPositiveIntParam(parms, "top", 100);
        String sql = parms.get("sql");

        Connection conn = null;

        if (com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.TextUtil.isEmpty(sql)) {
            String connectStr = driver.getUITestConnectQuery();
            sql = com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.TextUtil.isEmpty(connectStr) ? TABLE_LIST_QUERY
                    : connectStr;
        }

        JSONObject obj = new JSONObject();
        obj.put("connection", conid);
        obj.put("sql", sql);

        try {
            conn = com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.openConnection(driver, conid, parms, false);
        } catch (Exception e) {
            // Only the exception message is kept here, not its class name; the message may be
            // null.
            obj.put("error", e.getMessage());
        }

        if (conn != null) {
            try {
                executeAndFillResults(conn, sql, top, obj);

                if (hasEntityColumn(conn)) {
                    addRestEventInfo(conn, sql, obj);
                }
            } catch (Exception e) {
                obj.put("error", e.getMessage());
            } finally {
                // The connection is not cached here, so it is closed even when the query
                // succeeded.
                com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.ConnectionUtil.close(conn);
            }
        }

        return new com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response().status(200).mime(MIME.JSON).json(obj);
    }

    @SecurityReview(
        date = "2021-05-01",
        reviewer = "dev_user",
        issue = "89:portal-sql-injection"
    )
    private void executeAndFillResults(
            Connection conn,
            String sql,
            Integer top,
            JSONObject obj) throws SQLException {
        JSONArray rows = new JSONArray();
        obj.put("rows", rows);

        // The placeholder is replaced by the caller's SQL when top is not negative, which is
        // always the case for values from getPositiveIntParam.
        String executeSQL = "SELECT * FROM NULL";
        if (top >= 0) {
            executeSQL = sql;
        }

        try (Statement statement = conn.createStatement()) {
            if (statement.execute(executeSQL)) {
                try (ResultSet rs = statement.getResultSet()) {
                    JSONArray names = new JSONArray();
                    JSONArray types = new JSONArray();
                    obj.put("names", names);
                    obj.put("types", types);
                    int num_columns = rs.getMetaData().getColumnCount();
                    for (int i = 1; i <= num_columns; i++) {
                        names.put(rs.getMetaData().getColumnLabel(i));
                        types.put(ColumnTypes.typeName(rs.getMetaData(), i));
                    }

                    int size = 0;
                    // next() is called before the size test; with top 2 the rows for size 0 and 1
                    // are added, and the third pass advances the cursor once more and then stops
                    // because 2 < 2 is false.
                    while (rs.next() && size++ < top) {
                        JSONArray row = new JSONArray();
                        rows.put(row);
                        for (int i = 1; i <= num_columns; i++) {
                            // Every value goes through getString, so numbers and booleans reach
                            // the client as JSON strings or null.
                            String value = rs.getString(i);
                            row.put(value);
                        }
                    }
                }
            } else {
                // Only the int update count is read, and it is reported in a readable
                // "information" message rather than a separate count field.
                int count = statement.getUpdateCount();
                obj.put("information",
                        String.format("Statement executed successfully. The number of affected rows was %d.", count));
            }
        }
    }

    /**
     * The event is matched by exact equality of its SQL text with the statement that ran; when no
     * row matches, "entityResponse" and "responseType" are left out.
     */
    private void addRestEventInfo(Connection conn, String sql, JSONObject obj) throws SQLException {
        try (PreparedStatement entity = conn.prepareStatement(SqlQueryHandler.REST_EVENT_ENTITY_QUERY)) {
            entity.setString(1, sql);
            try (ResultSet rs = entity.executeQuery()) {
                if (rs.next()) {
                    obj.put("entityResponse", rs.getString("ENTITY"));
                    obj.put("responseType", rs.getString("MIME"));
                }
            }
        }
    }

    /**
     * Returns true only if the catalog lists an ENTITY column for SYSTEM_REST_EVENTS; any
     * SQLException is treated as the table being absent.
     */
    private boolean hasEntityColumn(Connection conn) {
        boolean hasColumn = false;
        try (PreparedStatement entityColumn = conn.prepareStatement(ENTITY_COLUMN_CHECK_QUERY)) {
            try (ResultSet rs = entityColumn.executeQuery()) {
                hasColumn = rs.next();
            }
        } catch (SQLException e) {
            // Assume the table is not present
        }
        return hasColumn;
    }

    private int getPositiveIntParam(Map<String, String> parameters, String name, int defaultValue) {
        String value = parameters.get(name);
        Integer number = value != null ? parseInt(value) : null;
        return number != null && number > 0 ? number : defaultValue;
    }

    /**
     * Keeps only digit characters, so "1a2" gives 12, "-5" gives 5, and input with no digits gives
     * null, which the caller replaces with its default.
     */
    private Integer parseInt(String value) {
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

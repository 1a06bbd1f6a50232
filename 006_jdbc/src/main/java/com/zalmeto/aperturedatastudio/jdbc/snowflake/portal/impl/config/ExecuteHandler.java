package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ConnectionUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;

/**
 * Answers POST /execute: runs the request's sql (the driver's UI test query when none is given)
 * on a connection for the connection string dv and returns the columns and up to top rows
 * (100 by default) as JSON.
 */
public class ExecuteHandler {

    private final BaseDriver driver;
    private final Caller caller;

    ExecuteHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse execute(Map<String, String> parms, String path) {
        String url = ConnectionConfig.buildUrl(driver, path, parms.get("dv"));
        String sql = parms.get("sql");
        if (sql == null || sql.trim().isEmpty()) {
            sql = driver.getUITestConnectQuery();
        }
        int top = 100;
        try {
            if (parms.get("top") != null) {
                top = Integer.parseInt(parms.get("top").trim());
            }
        } catch (NumberFormatException e) {
            // the default applies
        }
        JSONObject json = new JSONObject();
        json.put("sql", sql);
        Connection connection = null;
        try {
            connection = ConnectionUtil.open(driver, url, parms, false);
            try (Statement statement = connection.createStatement()) {
                statement.setMaxRows(top);
                if (statement.execute(sql)) {
                    try (ResultSet rs = statement.getResultSet()) {
                        ResultSetMetaData md = rs.getMetaData();
                        JSONArray columns = new JSONArray();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            JSONObject column = new JSONObject();
                            column.put("name", md.getColumnLabel(i));
                            column.put("type", md.getColumnTypeName(i));
                            columns.put(column);
                        }
                        JSONArray rows = new JSONArray();
                        while (rows.length() < top && rs.next()) {
                            JSONArray row = new JSONArray();
                            for (int i = 1; i <= md.getColumnCount(); i++) {
                                String value = rs.getString(i);
                                row.put(value == null ? JSONObject.NULL : value);
                            }
                            rows.put(row);
                        }
                        json.put("columns", columns);
                        json.put("rows", rows);
                    }
                } else {
                    json.put("updateCount", statement.getUpdateCount());
                }
            }
            json.put("success", true);
        } catch (Exception e) {
            json.put("success", false);
            json.put("error", e.getMessage());
        } finally {
            ConnectionUtil.close(connection);
        }
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(json.toString());
    }
}

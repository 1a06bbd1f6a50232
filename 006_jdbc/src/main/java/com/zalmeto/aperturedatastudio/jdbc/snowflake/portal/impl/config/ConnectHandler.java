package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ConnectionUtil;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

/**
 * Answers POST /connect and /permOpen: opens a connection for the connection string dv, runs the
 * driver's UI test query when it has one, and reports the outcome as JSON.
 */
public class ConnectHandler {

    private final BaseDriver driver;
    private final Caller caller;

    ConnectHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse connect(Map<String, String> parms, String path) {
        JSONObject json = new JSONObject();
        String url = ConnectionConfig.buildUrl(driver, path, parms.get("dv"));
        Connection connection = null;
        try {
            connection = ConnectionUtil.open(driver, url, parms, false);
            DatabaseMetaData md = connection.getMetaData();
            json.put("product", md.getDatabaseProductName());
            json.put("version", md.getDatabaseProductVersion());
            String testQuery = driver.getUITestConnectQuery();
            if (testQuery != null && !testQuery.isEmpty()) {
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(testQuery)) {
                    json.put("rows", rs.next() ? 1 : 0);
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

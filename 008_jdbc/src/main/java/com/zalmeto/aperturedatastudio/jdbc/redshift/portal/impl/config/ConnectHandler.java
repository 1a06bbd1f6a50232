package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ConnectionHelper;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

/**
 * Answers /connect and /permOpen: opens a connection with the "url" parameter, runs the driver's
 * test query when it has one, and reports the outcome as JSON.
 */
public class ConnectHandler {

    private final BaseDriver driver;
    private final Caller     caller;

    ConnectHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseAPI connect(Map<String, String> params, String requestUri) {
        JSONObject json = new JSONObject();
        String url = params.get("url");
        json.put("connection", url);
        try (Connection connection = ConnectionHelper.connect(driver, url, params, false)) {
            DatabaseMetaData md = connection.getMetaData();
            json.put("product", md.getDatabaseProductName());
            json.put("version", md.getDatabaseProductVersion());
            String testQuery = params.get("testQuery");
            if (testQuery != null) {
                try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(testQuery)) {
                    json.put("rows", rs.next() ? 1 : 0);
                }
            }
            json.put("success", true);
        } catch (Exception e) {
            json.put("success", false);
            json.put("error", e.toString());
        }
        return new ResponseBuilder().status(200).mimeType(MIME.JSON).json(json);
    }
}

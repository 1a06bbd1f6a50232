/*
 * Answers schema requests by opening a JDBC connection through the driver, filling a JSON object
 * with entity lists, entity relations or per-column details, and returning it as text.
 * getJSONResponse is the entry point: it picks the default schema, connects, sends the request
 * type to one of the add methods, and closes the connection on every path. Entity lists and
 * relations are delegated to EntityReader. Column details come from one parameterized catalog
 * query whose rows are turned into JSON here, with two columns handled by putColumnValue. Failures
 * are reported as an "error" entry in the response rather than thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.portal;

import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.jira.base.TextUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util.ConnectionUtil;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util.StringUtil;
import com.zalmeto.aperturedatastudio.jdbcx.mongodb.base.BaseDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoenixSchemaHandler implements SchemaHandlerAPI {

    /**
     * Shared by every call on this handler; multi-step messages on it are built under its monitor
     * in getJSONResponse.
     */
    private final LoggerAPI logBuilder;
    private final String productName;
    private final BaseDriver driver;

    public PhoenixSchemaHandler(BaseDriver driver){
        this.driver = driver;
        // The product name is the driver's toString passed through TextUtil.stripSuffix with
        // "Driver"; its upper-case form is the fallback schema name.
        this.productName = TextUtil.stripSuffix(driver.toString(), "Driver");
        // The logger name is the fixed prefix plus the driver's simple class name, so each driver
        // class logs under its own name.
        Logger logger = Logger.getLogger("datadirect.cloud.adapter." + driver.getClass().getSimpleName());
        logBuilder = new LogBuilder(logger);
    }

    @Override
    @Deprecated
    public String getJSONResponse(Map<String, String> requestAttributes, String reqType) throws IOException {
        String url = requestAttributes.get("dv");
        String defaultSchemaName = requestAttributes.get("schema");
        String entityNames = requestAttributes.get("entityNames");
        Connection con = null;
        // A "schema" attribute that StringUtil.isBlank rejects falls back to the upper-cased
        // product name, e.g. "Abc" becomes "ABC".
        if (StringUtil.isBlank(defaultSchemaName)){
            defaultSchemaName = productName.toUpperCase();
        }
        JSONObject response = new JSONObject();
        try {
            // The URL from the "dv" attribute gets ";RecordRESTEvents=true" appended, and the
            // request attributes are passed along to ConnectionUtil.connect.
            con = ConnectionUtil.connect(this.driver, url + ";RecordRESTEvents=true", requestAttributes, true);
            // The transaction isolation is set only when the data source's subprotocol prefix is
            // not "datadirect", compared ignoring case.
            if (!"datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix())) {
                con.setTransactionIsolation(2112);
            }
        } catch (Exception e) {
            response.put("error", e.getMessage());
            // A connection opened but not set up is closed; a null connection skips all request
            // handling, so the response carries only the "error" entry.
            ConnectionUtil.close(con);
            con = null;
        }

        if (con != null) {
            try {
                // Any other request type leaves the response empty, so "{}" is returned. A null
                // reqType makes the String switch throw NullPointerException, which the catch
                // below turns into an "error" entry.
                switch (reqType) {
                case "SAMPLE":
                    EntityReader.addRestContent(con, response,"restContent");
                    addEntities(con, response, "entityList", defaultSchemaName);
                    break;
                case "ENTITYDETAILS":
                    addEntityDetails(con, response, "details", defaultSchemaName, entityNames);
                    break;
                case "ENTITYRELATIONS":
                    addEntitiesWithRelations(con, response ,"entityList", defaultSchemaName);
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                response.put("error", e.getMessage());
                // The log builder is shared across calls, so the start, add and log chain runs
                // under its lock to keep concurrent messages from mixing.
                synchronized (logBuilder) {
                    logBuilder
                        .startLogMessage()
                        .addLogPair("status", "fail")
                        .addException(e, true)
                        .log(Level.SEVERE, getClass().getName());
                }
            } finally {
                ConnectionUtil.close(con);
            }

        }

        return response.toString();
    }

    @Override
    public void addEntities(Connection con, JSONObject response, String key, String defaultSchemaName)  throws JSONException, SQLException {
        EntityReader.addEntities(con, response, key, defaultSchemaName);
    }

    @Override
    public void addEntitiesWithRelations(Connection connection, JSONObject response, String key, String schemaName) throws SQLException {
        EntityReader.addEntityRelations(connection,response,key,schemaName);
    }

    @Override
    public void addEntityDetails(Connection connection, JSONObject response,
            String key, String schemaName, String entityNames)   throws JSONException, SQLException {
        // Column details come from columnsQuery: the schema name must match exactly, and the
        // entity list acts as a substring filter on table names.
        try ( PreparedStatement preparedStatement = connection.prepareStatement(PhoenixSchemaHandler.columnsQuery) ) {
            preparedStatement.setString(1, schemaName);
            // Whitespace is stripped so that POSITION finds each table name inside the list, e.g.
            // "ISSUE, PROJECT" becomes "ISSUE,PROJECT" and both tables match. entityNames must be
            // non-null here.
            preparedStatement.setString(2, entityNames.replaceAll("\\s", ""));
            try( ResultSet resultSet = preparedStatement.executeQuery() ) {
                JSONArray detailsJson = new JSONArray();
                // The array is attached before any row is read, so a query with no rows still
                // leaves an empty array under key.
                response.put(key, detailsJson);
                while (resultSet.next()) {
                    ResultSetMetaData metadata = resultSet.getMetaData();
                    int columnCount = metadata.getColumnCount();
                    JSONObject jsonColumn = new JSONObject();
                    detailsJson.put(jsonColumn);

                    // Each result column becomes a JSON entry keyed by its label, using the
                    // query's aliases such as DATA_TYPE, SIZE and SCALE.
                    for (int i = 1; i <= columnCount; i++) {
                        String columnLabel = metadata.getColumnLabel(i);
                        // Special cases
                        if (columnLabel.equals("PK_COLUMN_NAME") || columnLabel.equals("UIMETA")) {
                            putColumnValue(resultSet, columnLabel, jsonColumn);
                        }
                        else{
                            jsonColumn.put(columnLabel, resultSet.getString(columnLabel));
                        }
                    }
                }
            }
        }
    }

    /**
     * The left join fills PK_COLUMN_NAME only for columns that have an index-info row with the
     * same table and column name. Other columns get null, which putColumnValue turns into
     * isPrimarykey false.
     */
    static final String columnsQuery =
        "SELECT TABLE_NAME,COLUMN_NAME,TYPE_NAME AS DATA_TYPE,COLUMN_SIZE AS SIZE,DECIMAL_DIGITS AS SCALE,"
            + "SYSTEM_INDEXINFO.COLUMN_NAME AS PK_COLUMN_NAME,UIMETA "
        + "FROM INFORMATION_SCHEMA.SYSTEM_COLUMNS_INTERNAL "
        + "LEFT JOIN INFORMATION_SCHEMA.SYSTEM_INDEXINFO ON (SYSTEM_COLUMNS_INTERNAL.TABLE_NAME = SYSTEM_INDEXINFO.TABLE_NAME "
            + "AND SYSTEM_COLUMNS_INTERNAL.COLUMN_NAME = SYSTEM_INDEXINFO.COLUMN_NAME) "
        + "WHERE TABLE_SCHEM = ? AND POSITION(TABLE_NAME IN ?) > 0 "
        + "ORDER BY PK_COLUMN_NAME DESC";

    // Puts the column value to the column JSON object. If the column name is the primary key column
    // then the pk column is added specifically instead of extracting attributes from the result set.
    static void putColumnValue(ResultSet resultSet, String columnLabel, JSONObject jsonObject)
        throws JSONException, SQLException {
        if (columnLabel.equals("PK_COLUMN_NAME")) {
            jsonObject.put(columnLabel, resultSet.getString(columnLabel));
            jsonObject.put("isPrimarykey", resultSet.getString(columnLabel) != null); // while the PK_COLUMN_NAME is not null then there is primary key
        } else { // column label = "UIMETA"
            // UIMETA must hold JSON object text, or the constructor throws JSONException. Its keys
            // are copied into the column object and replace any entries with the same name, e.g.
            // {"label":"Key"} adds a "label" entry.
            JSONObject uiMetaJSON = new JSONObject(resultSet.getString(columnLabel));
            for (String key : uiMetaJSON.keySet()) {
                jsonObject.put(key, uiMetaJSON.get(key));
            }
        }
    }
}

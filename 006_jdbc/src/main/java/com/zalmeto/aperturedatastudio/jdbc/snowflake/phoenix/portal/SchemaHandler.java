/*
 * Answers portal metadata requests with a JSON string. getJSONResponse opens a JDBC connection
 * from the request map and switches on the request type. SAMPLE adds configuration content and the
 * entity list, ENTITYDETAILS adds per-column details for the named entities, and ENTITYRELATIONS
 * adds entities with their relations. A failure while opening the connection or serving the
 * request becomes an "error" entry in the same JSON object instead of an exception. Column details
 * come from one prepared information-schema query, whose rows become JSON objects with the primary
 * key and UIMETA columns expanded.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal;

import com.ddtek.portal.api.LoggerAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ConnectionFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbcx.snowflake.base.BaseDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaHandler implements SchemaHandlerAPI {

  /**
   * Wraps a java.util.logging logger named after the driver class; it is used only for request
   * failures, under a lock on itself.
   */
  private final LoggerAPI logger;
  /**
   * Result of ConnectionFactory.removeSuffix applied to driver.toString() with "Driver";
   * upper-cased, it is the default schema when the request names none.
   */
  private final String schemaName;

  /**
   * Yields one row per column; the left join leaves PK_COLUMN_NAME null for columns without an
   * index entry. Parameter 1 is the schema; parameter 2 is a string that must contain the table
   * name, so "ORDERS,ITEMS" selects the columns of both tables, and so would any table whose name
   * occurs inside that string.
   */
  static final String COLUMNS_QUERY = "SELECT TABLE_NAME,COLUMN_NAME,TYPE_NAME AS DATA_TYPE,"
          + "COLUMN_SIZE AS SIZE,DECIMAL_DIGITS AS SCALE,SYSTEM_INDEXINFO.COLUMN_NAME AS PK_COLUMN_NAME,UIMETA FROM "
          + "INFORMATION_SCHEMA.SYSTEM_COLUMNS_INTERNAL LEFT JOIN "
          + "INFORMATION_SCHEMA.SYSTEM_INDEXINFO"
          + " ON (SYSTEM_COLUMNS_INTERNAL.TABLE_NAME = SYSTEM_INDEXINFO.TABLE_NAME AND "
          + "SYSTEM_COLUMNS_INTERNAL.COLUMN_NAME = SYSTEM_INDEXINFO.COLUMN_NAME)"
          + " WHERE TABLE_SCHEM = ? AND POSITION(TABLE_NAME IN ?) > 0"
          + " ORDER BY PK_COLUMN_NAME DESC";

  private final BaseDriver driver;

  public SchemaHandler(BaseDriver driver) {
    this.driver = driver;
    this.schemaName = ConnectionFactory.removeSuffix(driver.toString(), "Driver");
    Logger javaLogger = Logger.getLogger("datadirect.cloud.adapter." + driver.getClass().getSimpleName());
    this.logger = new AsyncLogger(javaLogger);
  }
  @Override
  public String getJSONResponse(Map<String, String> creds, String url, String reqType)
          throws IOException {
    // The map carries request parameters (dv, schema, entityNames) next to the credentials handed
    // to ConnectionUtil.open.
    String dv = creds.get("dv");
    String schema = creds.get("schema");
    String entityNames = creds.get("entityNames");
    Connection con = null;

    // A null or empty schema falls back to the upper-cased schemaName.
    if (StringUtils.isNullOrEmpty(schema)) {
      schema = schemaName.toUpperCase();
    }

    JSONObject resp = new JSONObject();

    try {
      String cUrl = ConnectionConfig.buildUrl(this.driver, url, dv);
      // RecordRESTEvents=true is appended to every URL built from the driver, base url and dv.
      con = com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ConnectionUtil.open(this.driver, cUrl + ";RecordRESTEvents=true", creds, true);
      // The isolation level is set only when the subprotocol prefix is not "datadirect"; the
      // number is passed through as is.
      if (!("datadirect".equalsIgnoreCase(BaseDataSource.getSubProtocolPrefix()))) {
        con.setTransactionIsolation(2112);
      }
    } catch (Exception e) {
      resp.put("error", e.getMessage());
      // When the connection cannot be opened or set up, it is closed and con is set to null, no
      // request runs and only the error entry is returned.
      com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ConnectionUtil.close(con);
      con = null;
    }
    if (con != null) {
      try {
        // An unknown request type leaves resp empty, so "{}" is returned; a null reqType throws
        // NullPointerException inside the try and becomes an error entry.
        switch (reqType) {
          case "SAMPLE":
            MetadataConfigLoader.putConfigurationContent(con, resp, "restContent");
            addEntities(con, resp, "entityList", schema);
            break;
          case "ENTITYDETAILS":
            addEntityDetails(con, resp, "details", schema, entityNames);
            break;
          case "ENTITYRELATIONS":
            addEntitiesWithRelations(con, resp, "entityList", schema);
            break;
          default:
            break;
        }
      } catch (Exception e) {
        resp.put("error", e.getMessage());
        // The lock keeps the chained start/add/log calls of one message from interleaving with
        // those of other threads sharing this handler.
        synchronized (logger) {
          logger.startLogMessage().addLogPair("status", "fail")
                  .addException(e, true).log(Level.SEVERE, getClass().getName());
        }
      } finally {
        // Runs whether the request succeeds or fails, so the connection opened above is closed on
        // every path through this block.
        com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.ConnectionUtil.close(con);
      }
    }
    return resp.toString();
  }

  @Override
  public void addEntities(Connection con, JSONObject resp, String listName, String schema)
          throws JSONException, SQLException {
      MetadataConfigLoader.addEntities(con, resp, listName, schema);
  }

  @Override
  public void addEntitiesWithRelations(Connection con, JSONObject resp, String listName,
                                       String schema) throws SQLException {
    MetadataConfigLoader.putTableRelations(con, resp, listName, schema);
  }

  @Override
  public void addEntityDetails(Connection con, JSONObject resp, String listName,
                               String tableSchem, String entityNames)
          throws JSONException, SQLException {
    // The statement and result set are closed here; the connection stays open for the caller to
    // close.
    try (PreparedStatement pStmt = con.prepareStatement(COLUMNS_QUERY)) {
      pStmt.setString(1, tableSchem);
      // Whitespace is stripped so "ORDERS, ITEMS" becomes "ORDERS,ITEMS" before the containment
      // test in the query.
      String entityFilter = entityNames.replaceAll("\\s", "");
      pStmt.setString(2, entityFilter);

      try (ResultSet rs = pStmt.executeQuery()) {
        JSONArray list = new JSONArray();
        // The array is attached before any row is read, so a request matching no table still gets
        // an empty list.
        resp.put(listName, list);
        int colCount = 0;
        String colLabel;

        while (rs.next()) {
          ResultSetMetaData rMD = rs.getMetaData();
          colCount = rMD.getColumnCount();
          JSONObject table = new JSONObject();
          list.put(table);

          for (int ii = 1; ii <= colCount; ++ii) {
            colLabel = rMD.getColumnLabel(ii);
            // All other columns (TABLE_NAME, COLUMN_NAME, DATA_TYPE, SIZE, SCALE) are copied as
            // strings under their labels.
            if (colLabel.equals("PK_COLUMN_NAME") || colLabel.equals("UIMETA")) {
              addColumnValue(rs, colLabel, table);
            } else {
              table.put(colLabel, rs.getString(colLabel));
            }
          }
        }
      }
    }
  }

  static void addColumnValue(ResultSet rs, String val, JSONObject table)
          throws JSONException, SQLException {
    if (val.equals("PK_COLUMN_NAME")) {
      table.put(val, rs.getString(val));
      // isPrimarykey is true exactly when the join found an index entry for the column.
      table.put("isPrimarykey", rs.getString(val) != null);
    } else {
      // UIMETA holds a JSON object whose entries are copied into the column entry
      JSONObject o = new JSONObject(rs.getString(val));
      // UIMETA is the last selected column, so its keys replace any earlier entry of the same name
      // in the column object.
      for (String key : o.keySet()) {
        table.put(key, o.get(key));
      }
    }
  }
}

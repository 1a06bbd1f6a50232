package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Fills the JSON answers of the metadata handler; each listing is an array of names under "items".
 */
public final class MetadataQueries {

  private MetadataQueries() {
  }

  public static void addDatabaseInfo(DatabaseMetaData dbMeta, JSONObject resp, String catalog) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = dbMeta.getSchemas(catalog, null)) {
      while (rs.next()) {
        items.put(rs.getString("TABLE_SCHEM"));
      }
    }
    resp.put("items", items);
  }

  public static void addRoot(JSONObject resp, String schema) {
    JSONArray items = new JSONArray();
    for (String node : new String[] {"Tables", "Views", "Procedures", "Synonyms"}) {
      items.put(node);
    }
    resp.put("schema", schema);
    resp.put("items", items);
  }

  public static void addTables(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    listTableType(dbMeta, resp, schema, catalog, "TABLE");
  }

  public static void addViews(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    listTableType(dbMeta, resp, schema, catalog, "VIEW");
  }

  public static void addSynonyms(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    listTableType(dbMeta, resp, schema, catalog, "SYNONYM");
  }

  private static void listTableType(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog, String type) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = dbMeta.getTables(catalog, schema, "%", new String[] {type})) {
      while (rs.next()) {
        items.put(rs.getString("TABLE_NAME"));
      }
    }
    resp.put("items", items);
  }

  public static void addProcedures(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = dbMeta.getProcedures(catalog, schema, "%")) {
      while (rs.next()) {
        items.put(rs.getString("PROCEDURE_NAME"));
      }
    }
    resp.put("items", items);
  }

  public static void addProcedureColumns(DatabaseMetaData dbMeta, String catalog, String schema, String procedure, JSONObject resp) throws SQLException {
    try (ResultSet rs = dbMeta.getProcedureColumns(catalog, schema, procedure, "%")) {
      putColumns(rs, resp);
    }
  }

  public static void addColumns(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog, String table) throws SQLException {
    try (ResultSet rs = dbMeta.getColumns(catalog, schema, table, "%")) {
      putColumns(rs, resp);
    }
  }

  /** Puts each row's COLUMN_NAME and TYPE_NAME into resp's "items". */
  private static void putColumns(ResultSet rs, JSONObject resp) throws SQLException {
    JSONArray items = new JSONArray();
    while (rs.next()) {
      JSONObject col = new JSONObject();
      col.put("name", rs.getString("COLUMN_NAME"));
      col.put("type", rs.getString("TYPE_NAME"));
      items.put(col);
    }
    resp.put("items", items);
  }

  /** Runs the query and returns at most limit rows from row number start (0-based). */
  public static void addQueryResults(JSONObject resp, Connection con, String sql, int start, int limit) throws SQLException {
    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
      ResultSetMetaData md = rs.getMetaData();
      JSONArray names = new JSONArray();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        names.put(md.getColumnLabel(i));
      }
      JSONArray rows = new JSONArray();
      for (int skip = start; skip > 0 && rs.next(); skip--) {
      }
      while (limit-- > 0 && rs.next()) {
        JSONArray row = new JSONArray();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          row.put(i - 1, rs.getString(i));
        }
        rows.put(row);
      }
      resp.put("names", names);
      resp.put("rows", rows);
    }
  }
}

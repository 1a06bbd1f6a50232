package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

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
public final class MetadataListings {

  private MetadataListings() {
  }

  public static void listDatabase(DatabaseMetaData dbMeta, JSONObject resp, String catalog) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = dbMeta.getSchemas(catalog, null)) {
      while (rs.next()) {
        items.put(rs.getString("TABLE_SCHEM"));
      }
    }
    resp.put("items", items);
  }

  public static void listRoot(JSONObject resp, String schema) {
    JSONArray items = new JSONArray();
    for (String node : new String[] {"Tables", "Views", "Procedures", "Synonyms"}) {
      items.put(node);
    }
    resp.put("schema", schema);
    resp.put("items", items);
  }

  public static void listTables(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    listTableType(dbMeta, resp, schema, catalog, "TABLE");
  }

  public static void listViews(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    listTableType(dbMeta, resp, schema, catalog, "VIEW");
  }

  public static void listSynonyms(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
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

  public static void listProcedures(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = dbMeta.getProcedures(catalog, schema, "%")) {
      while (rs.next()) {
        items.put(rs.getString("PROCEDURE_NAME"));
      }
    }
    resp.put("items", items);
  }

  public static void listProcedureColumns(DatabaseMetaData dbMeta, String catalog, String schema, String procedure, JSONObject resp) throws SQLException {
    putNamesAndTypes(dbMeta.getProcedureColumns(catalog, schema, procedure, "%"), resp);
  }

  public static void listColumns(DatabaseMetaData dbMeta, JSONObject resp, String schema, String catalog, String table) throws SQLException {
    putNamesAndTypes(dbMeta.getColumns(catalog, schema, table, "%"), resp);
  }

  /** Puts the name and type of each column row of a metadata result as resp's items. */
  private static void putNamesAndTypes(ResultSet result, JSONObject resp) throws SQLException {
    JSONArray items = new JSONArray();
    try (ResultSet rs = result) {
      while (rs.next()) {
        JSONObject col = new JSONObject();
        col.put("name", rs.getString("COLUMN_NAME"));
        col.put("type", rs.getString("TYPE_NAME"));
        items.put(col);
      }
    }
    resp.put("items", items);
  }

  /** Runs the query and returns at most limit rows from row number start (0-based). */
  public static void executeQuery(JSONObject resp, Connection con, String sql, int start, int limit) throws SQLException {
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

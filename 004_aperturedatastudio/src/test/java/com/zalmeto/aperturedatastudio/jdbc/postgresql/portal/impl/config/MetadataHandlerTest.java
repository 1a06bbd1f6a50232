package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLDriver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MetadataHandlerTest {

  @Test
  void listsTablesAndColumnsThroughDatabaseMetaData() {
    PostgreSQLDriver driver = new PostgreSQLDriver();
    MetadataHandler handler = new MetadataHandler(driver, Caller.JDBC);
    Map<String, String> params = new HashMap<>();
    params.put("url", "jdbc:zalmeto:postgresql://localhost:5432;databaseName=postgres");
    params.put("user", "postgres");
    params.put("password", "postgres");
    params.put("operation", "tables");
    params.put("schemaName", "pg_catalog");
    JSONObject tables = new JSONObject(handler.handle(params).getBody());
    assertFalse(tables.has("error"), tables.toString());
    assertTrue(tables.getJSONArray("items").toList().contains("pg_class"), tables.toString());
    params.put("operation", "columns");
    params.put("schemaName", "information_schema");
    params.put("node", "schemata");
    JSONObject columns = new JSONObject(handler.handle(params).getBody());
    assertEquals(tables.getInt("connid"), columns.getInt("connid"));
    assertTrue(columns.getJSONArray("items").toString().contains("\"name\":\"schema_name\""), columns.toString());
    driver.getCachedConnection().closeCachedConnection();
  }
}

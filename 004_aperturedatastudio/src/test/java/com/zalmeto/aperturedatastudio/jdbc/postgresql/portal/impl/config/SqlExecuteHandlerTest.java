package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLDriver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SqlExecuteHandlerTest {

  static JSONObject request(String sql) {
    Map<String, String> params = new HashMap<>();
    params.put("dv", "//localhost:5432;databaseName=postgres");
    params.put("user", "postgres");
    params.put("password", "postgres");
    if (sql != null) {
      params.put("sql", sql);
    }
    return new JSONObject(new SqlExecuteHandler(new PostgreSQLDriver(), Caller.JDBC).handle(params).getBody());
  }

  @Test
  void answersRowsAsJson() {
    JSONObject json = request("SELECT 42 AS answer");
    assertEquals("answer", json.getJSONArray("names").getString(0));
    assertEquals("42", json.getJSONArray("rows").getJSONArray(0).getString(0));
    assertEquals("INTEGER", json.getJSONArray("types").getString(0));
  }

  @Test
  void anEmptyRequestListsTheTables() {
    JSONObject json = request(null);
    assertFalse(json.has("error"), json.toString());
    assertEquals("table_name", json.getJSONArray("names").getString(1));
  }
}

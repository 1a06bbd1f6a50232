package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.PostgreSQLDriver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SqlExecuteHandlerTest {

  @Test
  void answersRowsAsJson() {
    Map<String, String> params = new HashMap<>();
    params.put("dv", "//localhost:5432;databaseName=postgres");
    params.put("user", "postgres");
    params.put("password", "postgres");
    params.put("sql", "SELECT 42 AS answer");
    JSONObject json = new JSONObject(new SqlExecuteHandler(new PostgreSQLDriver(), Caller.JDBC).handle(params).getBody());
    assertEquals("answer", json.getJSONArray("names").getString(0));
    assertEquals("42", json.getJSONArray("rows").getJSONArray(0).getString(0));
    assertEquals("INTEGER", json.getJSONArray("types").getString(0));
  }
}

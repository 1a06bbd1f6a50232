package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2Driver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PortalRequestRouterTest {

  private final PortalRequestRouter router = new DB2Driver().getRouter();

  private static JSONObject json(ResponseBuilder response) {
    return new JSONObject(new String((byte[]) response.getEntity(), StandardCharsets.UTF_8));
  }

  @Test
  void aboutReportsDriverNameAndVersion() {
    ResponseBuilder response = router.handleRequest("/about", null);
    assertEquals(200, response.getStatus());
    assertEquals("application/json", response.getMIME());
    JSONObject about = json(response);
    assertEquals("DB2", about.getString("Name"));
    assertEquals("1.0.0.0", about.getString("Version"));
    assertNotNull(response.getHeaders().get("X-Branded-Name"));
  }

  @Test
  void typesListsJdbcTypeCodes() {
    JSONObject types = json(router.handleRequest("/types", null));
    assertEquals(java.sql.Types.VARCHAR, types.getInt("VARCHAR"));
  }

  @Test
  void unknownAndUnsupportedRoutes() {
    assertNull(router.handleRequest("/nowhere", null));
    ResponseBuilder sample = router.handleRequest("/sample", "dv=x".getBytes(StandardCharsets.UTF_8));
    assertEquals(400, sample.getStatus());
    assertTrue(new String((byte[]) sample.getEntity(), StandardCharsets.UTF_8).contains("not implemented"));
  }

  @Test
  void postBodyIsUrlDecoded() {
    assertEquals("a=1;b=two words",
        PortalRequestRouter.parseParameters("dv=a%3D1%3Bb%3Dtwo+words".getBytes(StandardCharsets.UTF_8), new DB2Driver()).get("dv"));
  }
}

package com.zalmeto.aperturedatastudio.jdbcx.postgresql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Reference;

import org.junit.jupiter.api.Test;

class DataSourceTest {

  @Test
  void jndiReferenceRebuildsAWorkingDataSource() throws Exception {
    PostgreSQLDataSource ds = new PostgreSQLDataSource();
    ds.setServerName("localhost");
    ds.setPortNumber(5432);
    ds.setDatabaseName("postgres");
    ds.setUser("postgres");
    ds.setAzureTenantID("tenant-1");
    Reference ref = ds.getReference();
    PostgreSQLDataSource copy = (PostgreSQLDataSource) new PostgreSQLDataSourceFactory().getObjectInstance(ref, null, null, null);
    assertEquals("tenant-1", copy.getAzureTenantID());
    try (Connection con = copy.getConnection("postgres", "postgres"); ResultSet rs = con.createStatement().executeQuery("SELECT current_database()")) {
      assertTrue(rs.next());
      assertEquals("postgres", rs.getString(1));
    }
  }
}

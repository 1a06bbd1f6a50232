package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.VendorErrorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTimeoutException;

import org.junit.jupiter.api.Test;

class BaseExceptionsTest {

  @Test
  void messagesCarryPrefixesAndParameters() throws SQLException {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    SQLException e = ex.createExceptionWithArgs(6069, new String[] {"setString"});
    assertEquals("[ApertureDataStudio][PostgreSQL JDBC Driver]Invalid parameter value for setString.", e.getMessage());
    assertEquals("HY000", e.getSQLState());
  }

  @Test
  void errorCodesAndVerboseModePickTheClass() throws SQLException {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    assertInstanceOf(SQLFeatureNotSupportedException.class, ex.createErrorWithState(6003, "42000"));
    assertInstanceOf(SQLTimeoutException.class, ex.createErrorWithState(6085, "HY000"));
    ex.setVerbose(true);
    assertSame(DriverSQLException.class, ex.createErrorWithState(6003, "42000").getClass());
  }

  @Test
  void chainModesOrderTheChain() throws SQLException {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    SQLException old = new SQLException("old");
    SQLException first = ex.chainErrorWithCode(old, BaseExceptions.CHAIN_MODE_FIRST, 6009);
    assertSame(old, first.getNextException());
    SQLException old2 = new SQLException("old2");
    assertSame(old2, ex.chainErrorWithCode(old2, BaseExceptions.CHAIN_MODE_LAST, 6009));
  }

  @Test
  void timeoutVendorCodeGivesTwoLinkChain() throws SQLException {
    BaseExceptions ex = new BaseExceptions("PostgreSQL");
    SQLException e = ex.translateException(new VendorErrorException(1069, "timeout"));
    assertEquals("08S01", e.getSQLState());
    assertEquals("HYT00", e.getNextException().getSQLState());
  }

  @Test
  void connectionClassErrorClosesTheLinkedConnection() throws SQLException {
    Connection con = DriverManager.getConnection("jdbc:zalmeto:postgresql://localhost:5432", "postgres", "postgres");
    BaseConnection base = (BaseConnection) con;
    SQLException e = base.exceptions.createErrorWithState(6150, "08006");
    assertInstanceOf(SQLNonTransientConnectionException.class, e);
    assertTrue(con.isClosed());
  }
}

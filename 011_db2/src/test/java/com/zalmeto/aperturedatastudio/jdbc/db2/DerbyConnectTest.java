package com.zalmeto.aperturedatastudio.jdbc.db2;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DerbyConnectTest {

  /**
   * The start against a DRDA server in this JVM: DriverManager -> DB2Driver -> ConnectionFactory ->
   * DB2ImplConnection -> DrdaConnection; EXCSAT, ACCSEC and SECCHK pass, and Derby answers ACCRDB
   * with a syntax reply (7004) because it takes no STTDECDEL/STTSTRDEL, so no SELECT runs yet.
   */
  @Test
  void connectRunsTheHandshakeUpToAccrdb() throws Exception {
    System.setProperty("derby.stream.error.file", "target/derby.log");
    DriverManager.getConnection("jdbc:derby:memory:db;create=true").close();
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
    server.start(null);
    try {
      for (int i = 0; i < 100; i++) {
        try {
          server.ping();
          break;
        } catch (Exception notYet) {
          Thread.sleep(100);
        }
      }
      String url = "jdbc:zalmeto:db2://localhost:" + port
          + ";databaseName=memory:db;user=app;password=app;clientProgramID=DNC10160";
      SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url).close());
      assertEquals(7004, e.getErrorCode());
    } finally {
      server.shutdown();
    }
  }
}

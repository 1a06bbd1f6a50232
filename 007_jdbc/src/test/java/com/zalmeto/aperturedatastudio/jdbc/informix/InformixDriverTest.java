package com.zalmeto.aperturedatastudio.jdbc.informix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.LargeObjectFastPath;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.ScrollCursorStatement;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliStatementRequest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.p007.SqliServerStandIn;

class InformixDriverTest {

	private static String url(SqliServerStandIn server) {
		return "jdbc:experian:informix://127.0.0.1:" + server.getPort() + ";databaseName=stores";
	}

	@Test
	void connectsThroughDriverManagerAndCommits() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn("secret")) {
			try (Connection connection = DriverManager.getConnection(url(server) + ";user=informix;password=secret")) {
				assertEquals("stores", server.database);
				assertEquals("stores", connection.getCatalog());
				connection.setAutoCommit(false);
				connection.commit();
				connection.rollback();
				assertEquals(Arrays.asList(19, 12, 20, 12), server.commands);
			}
		}
	}

	@Test
	void refusedLoginIsAnAuthorizationError() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn("secret")) {
			Properties info = new Properties();
			info.setProperty("user", "informix");
			info.setProperty("password", "wrong");
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(server), info));
			assertEquals("28000", e.getSQLState());
			assertEquals(-952, e.getErrorCode());
		}
	}

	private static InformixImplConnection open(SqliServerStandIn server) throws SQLException {
		BaseConnectionProperties props = new BaseConnectionProperties(new Properties());
		props.setProperty("serverName", "127.0.0.1");
		props.setProperty("portNumber", Integer.toString(server.getPort()));
		InformixImplConnection session = new InformixImplConnection(props);
		session.open();
		return session;
	}

	@Test
	void fastpathRoutineHandleIsLookedUpOnce() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn("")) {
			InformixImplConnection session = open(server);
			try {
				LargeObjectFastPath fastPath = session.getChannel().getHandles();
				SqliStatementRequest request = new SqliStatementRequest(session.getChannel(), null, null);
				assertEquals(42, fastPath.resolveOpenRoutine(request));
				assertEquals(42, fastPath.resolveOpenRoutine(request));
				assertEquals(Arrays.asList(101, 12), server.commands);
			} finally {
				session.close();
			}
		}
	}

	@Test
	void scrollFetchesTellWhetherARowCame() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn("")) {
			InformixImplConnection session = open(server);
			try {
				ScrollCursorStatement cursor = new ScrollCursorStatement(session.getChannel(), new InformixImplStatement(session),
						"select * from t", 0, 0);
				assertTrue(cursor.absolute(2));
				assertFalse(cursor.absolute(SqliServerStandIn.ROWS + 1));
				assertTrue(cursor.last());
			} finally {
				session.close();
			}
		}
	}

	@Test
	void acceptsOnlyInformixUrls() throws SQLException {
		InformixDriver driver = new InformixDriver();
		assertTrue(driver.acceptsURL("jdbc:experian:informix://host:9088"));
		assertTrue(driver.acceptsURL("jdbc:neon:informix://host:9088;databaseName=x"));
		assertFalse(driver.acceptsURL("jdbc:experian:db2://host:50000"));
		assertFalse(driver.acceptsURL("jdbc:postgresql://host/db"));
	}
}

package com.zalmeto.aperturedatastudio.jdbc.informix;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.informix.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.LargeObjectFastPath;
import com.zalmeto.aperturedatastudio.jdbc.informix.sqli.SqliStatementRequest;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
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
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret")) {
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
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret")) {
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
		try (SqliServerStandIn server = new SqliServerStandIn(0, "")) {
			InformixImplConnection session = open(server);
			try {
				LargeObjectFastPath fastPath = session.getChannel().getHandles();
				SqliStatementRequest request = new SqliStatementRequest(session.getChannel(), null, null);
				assertEquals(101, fastPath.resolveOpenRoutine(request));
				assertEquals(101, fastPath.resolveOpenRoutine(request));
				assertEquals(Arrays.asList(101, 12), server.commands);
			} finally {
				session.close();
			}
		}
	}

	private static Connection connect(SqliServerStandIn server) throws SQLException {
		return DriverManager.getConnection(url(server) + ";user=informix;password=secret");
	}

	private static int count(Statement statement, String table) throws SQLException {
		try (ResultSet rows = statement.executeQuery("select count(*) from " + table)) {
			assertTrue(rows.next());
			return rows.getInt(1);
		}
	}

	@Test
	void statementsRunOnTheServerAndResultsScroll() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret"); Connection connection = connect(server)) {
			Statement statement = connection.createStatement();
			assertEquals(0, statement.executeUpdate("create table p007_items(id int primary key, name varchar(20), price decimal(8,2), added date)"));
			PreparedStatement insert = connection.prepareStatement("insert into p007_items values (?, ?, ?, ?)");
			for (int i = 1; i <= 3; i++) {
				insert.setInt(1, i);
				insert.setString(2, "item" + i);
				insert.setBigDecimal(3, new BigDecimal(i + ".50"));
				insert.setDate(4, Date.valueOf("2024-01-0" + i));
				assertEquals(1, insert.executeUpdate());
			}
			ResultSet rows = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
					.executeQuery("select id, name, price, added from p007_items order by id");
			assertEquals("NAME", rows.getMetaData().getColumnName(2));
			assertEquals(Types.DECIMAL, rows.getMetaData().getColumnType(3));
			assertTrue(rows.next());
			assertEquals("item1", rows.getString("name"));
			assertTrue(rows.last());
			assertEquals(3, rows.getRow());
			assertEquals(new BigDecimal("3.50"), rows.getBigDecimal(3));
			assertTrue(rows.previous());
			assertEquals(2, rows.getInt(1));
			assertEquals(Date.valueOf("2024-01-02"), rows.getDate(4));
			assertTrue(rows.next());
			assertFalse(rows.next());
			assertTrue(rows.previous());
			assertEquals(3, rows.getInt(1));
			rows.close();

			PreparedStatement query = connection.prepareStatement("select name from p007_items where id > ? order by id");
			query.setInt(1, 1);
			try (ResultSet found = query.executeQuery()) {
				assertTrue(found.next());
				assertEquals("item2", found.getString(1));
			}
			SQLException missing = assertThrows(SQLException.class, () -> statement.executeQuery("select * from p007_none"));
			assertEquals(-206, missing.getErrorCode());

			connection.setAutoCommit(false);
			assertEquals(3, statement.executeUpdate("delete from p007_items"));
			connection.rollback();
			assertEquals(3, count(statement, "p007_items"));
		}
	}

	@Test
	void beforeFirstReadsTheRowsAgain() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret"); Connection connection = connect(server)) {
			Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			statement.executeUpdate("create table p007_rows(id int)");
			statement.executeUpdate("insert into p007_rows values (1), (2)");
			ResultSet rows = statement.executeQuery("select id from p007_rows order by id");
			while (rows.next())
				;
			rows.beforeFirst();
			assertTrue(rows.next());
			assertEquals(1, rows.getInt(1));
		}
	}

	@Test
	void arraySlicesOfAConnectionsArray() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret"); Connection connection = connect(server)) {
			Array array = connection.createArrayOf("INTEGER", new Object[] { 1, 2, 3, 4 });
			assertArrayEquals(new Integer[] { 2, 3 }, (Object[]) array.getArray(2, 2));
			ResultSet slice = array.getResultSet(2, 2);
			assertTrue(slice.next());
			assertEquals(2, slice.getInt(2));
			assertTrue(slice.next());
			assertEquals(3, slice.getInt(2));
			assertFalse(slice.next());
		}
	}

	@Test
	void catalogIsolationAndTypedParametersReachTheServer() throws Exception {
		try (SqliServerStandIn server = new SqliServerStandIn(0, "secret"); Connection connection = connect(server)) {
			Statement statement = connection.createStatement();
			statement.executeUpdate("create table p007_values(b varbinary(4), f boolean, t timestamp)");
			PreparedStatement insert = connection.prepareStatement("insert into p007_values values (?, ?, ?)");
			insert.setBytes(1, new byte[] { 1, 2, 3 });
			insert.setBoolean(2, true);
			insert.setTimestamp(3, Timestamp.valueOf("2024-05-06 07:08:09.5"));
			insert.executeUpdate();
			try (ResultSet rows = statement.executeQuery("select b, f, t from p007_values")) {
				assertTrue(rows.next());
				assertArrayEquals(new byte[] { 1, 2, 3 }, rows.getBytes(1));
				assertTrue(rows.getBoolean(2));
				assertEquals(Timestamp.valueOf("2024-05-06 07:08:09.5"), rows.getTimestamp(3));
			}

			connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			try (ResultSet rows = statement.executeQuery(
					"select isolation_level from information_schema.sessions where session_id = session_id()")) {
				assertTrue(rows.next());
				assertEquals("SERIALIZABLE", rows.getString(1));
			}

			connection.setCatalog("p007_other");
			assertEquals("p007_other", connection.getCatalog());
			assertThrows(SQLException.class, () -> count(statement, "p007_values"));
			connection.setCatalog("stores");
			assertEquals(1, count(statement, "p007_values"));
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

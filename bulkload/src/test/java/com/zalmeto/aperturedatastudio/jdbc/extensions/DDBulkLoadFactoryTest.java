package com.zalmeto.aperturedatastudio.jdbc.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DDBulkLoadFactoryTest {

	private static Connection connection(boolean closed) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> method.getName().equals("isClosed") ? closed : null);
	}

	private static void assertRefused(Connection connection, String text) {
		SQLException e = assertThrows(SQLException.class, () -> DDBulkLoadFactory.getInstance(connection));
		assertEquals("HY000", e.getSQLState());
		assertTrue(e.getMessage().contains(text), e.getMessage());
	}

	@Test
	void refusesNullClosedAndForeignConnections() {
		assertRefused(null, "null connection");
		assertRefused(connection(true), "closed connection");
		assertRefused(connection(false), "connection of this driver");
	}
}

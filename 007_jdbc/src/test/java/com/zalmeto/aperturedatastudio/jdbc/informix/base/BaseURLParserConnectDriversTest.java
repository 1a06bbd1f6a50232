package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class BaseURLParserConnectDriversTest {

	private static BaseConnectionProperties parse(String url) throws Exception {
		BaseConnectionProperties props = new BaseConnectionProperties(new Properties());
		assertTrue(new BaseURLParserConnectDrivers().parse("informix", url, props));
		return props;
	}

	@Test
	void hostPortAndProperties() throws Exception {
		BaseConnectionProperties props = parse("jdbc:experian:informix://dbhost:9088;databaseName=stores;user=u;password='p;w'");
		assertEquals("dbhost", props.getProperty("serverName"));
		assertEquals("9088", props.getProperty("portNumber"));
		assertEquals("stores", props.getProperty("DATABASENAME"));
		assertEquals("u", props.getUser());
		assertEquals("p;w", props.getPassword());
	}

	@Test
	void ipv6AndCredentialsInTheAddress() throws Exception {
		BaseConnectionProperties props = parse("jdbc:experian:informix://[::1]:9088");
		assertEquals("::1", props.getProperty("serverName"));
		assertEquals("9088", props.getProperty("portNumber"));
		assertEquals("me", parse("jdbc:experian:informix://me@dbhost:9088").getUser());
	}

	@Test
	void badPortOrUnclosedQuoteIsRefused() throws Exception {
		BaseConnectionProperties props = new BaseConnectionProperties(new Properties());
		assertFalse(new BaseURLParserConnectDrivers().parse("informix", "jdbc:experian:informix://h:port", props));
		assertFalse(new BaseURLParserConnectDrivers().parse("informix", "jdbc:experian:informix://h:1;a='x;b=y", props));
	}
}

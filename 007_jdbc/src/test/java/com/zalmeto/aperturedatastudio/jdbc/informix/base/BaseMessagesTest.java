package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class BaseMessagesTest {

	@Test
	void driverMessagesWithPrefixesAndArguments() throws SQLException {
		BaseMessages messages = new BaseMessages("Informix");
		assertEquals("[ApertureDataStudio][Informix JDBC Driver]Invalid parameter value: count.",
				messages.getMessage(6125, new String[] { "count" }, false));
		assertEquals("[ApertureDataStudio][Informix JDBC Driver][Informix]User bob is not known to the database server.",
				messages.getMessage(-951, new String[] { "bob" }, true));
	}

	@Test
	void unknownNumberGivesInternalErrorAndUnknownDriverFails() throws SQLException {
		String text = new BaseMessages().getMessage(99999, new String[] { "a" }, false);
		assertTrue(text.startsWith("[ApertureDataStudio](Internal Error) Message 99999 not found."), text);
		assertTrue(text.contains("; Arg 0: a"), text);
		assertThrows(SQLException.class, () -> new BaseMessages("NoSuchDriver"));
	}
}

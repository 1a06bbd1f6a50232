package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class ArrayImplTest {
	private static final ArrayElement[] ELEMENTS = { new ArrayElement(1), new ArrayElement(null), new ArrayElement("3") };

	private static BaseConnection connection() throws SQLException {
		return new BaseConnection(new BaseExceptions(new BaseMessages("Informix")));
	}

	@Test
	void arrayAndResultSetOfAnArrayValue() throws SQLException {
		ArrayImpl array = new ArrayImpl(connection(), new ArrayDescriptor(Types.INTEGER, 0, ELEMENTS.clone()));
		assertArrayEquals(new Integer[] { 1, null, 3 }, (Integer[]) array.getArray());
		ResultSet rows = array.getResultSet();
		assertTrue(rows.next());
		assertEquals(1, rows.getInt(1));
		assertEquals(1, rows.getInt(2));
		assertTrue(rows.next());
		assertNull(rows.getObject(2));
		assertTrue(rows.next());
		assertEquals(3, rows.getInt("VALUE"));
		assertFalse(rows.next());
	}

	@Test
	void sliceChecksItsBoundsAndFreedArraysRefuse() throws SQLException {
		BaseConnection connection = connection();
		ArrayImpl array = new ArrayImpl(ELEMENTS.clone(), connection.connectionContext, Types.INTEGER, 0);
		assertEquals(2, ((Object[]) array.getArray(2, 10)).length);
		assertTrue(array.getResultSet(null).next());
		SQLException bad = assertThrows(SQLException.class, () -> array.getArray(4, 1));
		assertTrue(bad.getMessage().endsWith("Invalid parameter value: index."), bad.getMessage());
		array.free();
		SQLException freed = assertThrows(SQLException.class, array::getBaseType);
		assertEquals(6149, freed.getErrorCode());
	}
}

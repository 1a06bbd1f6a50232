/*
 * Describes a SQL ARRAY type; writeArray takes elementType to encode each non-null element.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import java.sql.Types;

public class OracleTypeArray extends OracleTypeDescription {
	private static String footprint = "$Revision$"; //$NON-NLS-1$

	public OracleTypeArray() {
		isArray = true;
		isStruct = false;
		sqlType = Types.ARRAY;
		sqlTypeName = "ARRAY"; //$NON-NLS-1$
		javaClassName = "java.sql.Array"; //$NON-NLS-1$
	}

	public OracleTypeDescription elementType;
}

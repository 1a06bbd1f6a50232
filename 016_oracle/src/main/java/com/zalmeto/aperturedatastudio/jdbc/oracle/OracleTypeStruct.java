/*
 * Describes an object type; writeStruct reads attributes by the same index as the values, and an
 * empty list marks it as an XML type.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import java.sql.Types;
import java.util.ArrayList;

public class OracleTypeStruct extends OracleTypeDescription {
	private static String footprint = "$Revision$"; //$NON-NLS-1$

	public OracleTypeStruct() {

		isStruct = true;
		isArray = false;
		sqlType = Types.STRUCT;
		javaClassName = "java.sql.Struct";
		sqlTypeName = "OBJECT";
		attributes = new ArrayList();
	}

	public ArrayList attributes;

}

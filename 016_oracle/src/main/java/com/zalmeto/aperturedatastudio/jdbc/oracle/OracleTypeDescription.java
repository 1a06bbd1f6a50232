/*
 * Shared public fields describing a database type; writeValue checks isArray and isStruct to
 * choose how a value is encoded.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

public class OracleTypeDescription {
	private static String footprint = "$Revision$"; //$NON-NLS-1$

	public boolean isArray;

	public boolean isStruct;

	public int sqlType;

	public String typeName;

	public String javaClassName;

	public String sqlTypeName;

	protected String schemaName;

	public String ownerName;

	public byte[] tdsBytes;

}

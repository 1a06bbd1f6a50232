/*
 * Describes a single scalar type, with precision, scale, national flag, charset form, type code
 * and converter, and exposes some of these through ColumnMetadata. writeValue switches on typeCode
 * and encodes text with converter.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;

import java.util.Properties;

public class OracleTypeElement extends OracleTypeDescription implements
		ColumnMetadata {

	private static String footprint = "$Revision$"; //$NON-NLS-1$

	public short precision;

	public short scale;

	public boolean isNational;

	public int maxLength;

	public int charsetForm;

	public int typeCode;

	public CharsetInfo converter;

	@Override
	public int getScale() {
		return scale;
	}

	@Override
	public int getSqlType() {
		return sqlType;
	}

	@Override
	public int getPrecision() {
		return precision;
	}

	/**
	 * Ignores its Properties argument and returns the stored converter.
	 */
	@Override
	public CharsetInfo getConverter(Properties info) {
		return converter;
	}
}

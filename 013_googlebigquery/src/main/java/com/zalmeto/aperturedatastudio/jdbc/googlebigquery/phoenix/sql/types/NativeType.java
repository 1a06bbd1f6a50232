package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types;

/**
 * A remote column type: its native id, the JDBC type it maps to, and its precision and scale.
 */
public class NativeType {
	private final String name;
	private final int nativeTypeId;
	private final int jdbcType;
	private final int precision;
	private final int scale;

	public NativeType(String name, int nativeTypeId, int jdbcType, int precision, int scale) {
		this.name = name;
		this.nativeTypeId = nativeTypeId;
		this.jdbcType = jdbcType;
		this.precision = precision;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public int getNativeTypeId() {
		return nativeTypeId;
	}

	public int getJdbcType() {
		return jdbcType;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}
}

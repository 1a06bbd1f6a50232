/*
 * Holds the descriptive properties of a column: type code, length, precision, scale, nullability,
 * default value and description. Subclasses assign the protected fields, and callers can only read
 * them, because no setters are declared here.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

public abstract class AbstractColumn extends BaseMetadata {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	
	protected int typeCode;
	protected int length;
	protected int precision;
	protected int scale;
	protected boolean nullable;
	protected String defaultValue;
	protected String description;
	
	
	public int getTypeCode() {
		return typeCode;
	}

	public boolean isNullable() {
		return nullable;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public int getScale() {
		return scale;
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public String getDescription() {
		return this.description;
	}
}

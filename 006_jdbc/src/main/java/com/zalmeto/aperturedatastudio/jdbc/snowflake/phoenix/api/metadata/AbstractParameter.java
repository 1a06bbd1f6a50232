/*
 * Holds the same type, size, nullability, default and description properties as a column, read
 * through getters after subclasses fill the protected fields. It adds an indexed list of choices
 * whose count and entries each subclass supplies.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

public abstract class AbstractParameter extends BaseMetadata {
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
	
	public abstract int getChoiceCount();
	
	public abstract String getChoice(int i);

}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

/**
 * A field of a table: its name, remark and position in the primary key (-1 when not part of it).
 */
public class FieldMetadata {
	private final String name;
	private String remark;
	private int primaryKeyOrdinal = -1;

	public FieldMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getPrimaryKeyOrdinal() {
		return primaryKeyOrdinal;
	}

	public void setPrimaryKeyOrdinal(int ordinal) {
		this.primaryKeyOrdinal = ordinal;
	}
}

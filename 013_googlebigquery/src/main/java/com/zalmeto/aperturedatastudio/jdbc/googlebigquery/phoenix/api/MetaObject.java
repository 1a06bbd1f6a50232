package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

/**
 * A named object of the metadata tree, held by its parent.
 */
public abstract class MetaObject {
	protected String name;
	protected Object parent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

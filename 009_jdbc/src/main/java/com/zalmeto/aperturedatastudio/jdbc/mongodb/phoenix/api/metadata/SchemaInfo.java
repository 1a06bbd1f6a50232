/*
 * Holds a schema's name and lock flag and caches its table list lazily. getTables asks the given
 * SchemaDetector on first use and returns the cached list on later calls, whatever detector is
 * passed. createNode builds a new registry node that carries only the name.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;

/** Representation of a schema */
public class SchemaInfo {
	private final String name;
	private final boolean locked;
	private ArrayList<TableInfo> tables;

	public SchemaInfo(String name, boolean locked) {
		this.name = name;
		this.tables = null;
		this.locked = locked;
	}

	/** Gets the name. */
	public String getName() {
		return name;
	}

	/** Creates a MetaObjectRegistry that represents this schema. */
	public MetaObjectRegistry createNode(
			AbstractNativeAdapter adapter) {
		MetaObjectRegistry node = new MetaObjectRegistry(
				adapter);
		node.setName(name);
		return node;
	}

	/** Gets this schema's tables. */
	public ArrayList<TableInfo> getTables(
			SchemaDetector detector) {
		// A null field means the tables are not yet detected; if detectTables returns null, the
		// next call detects again.
		if (this.tables != null) {
			return this.tables;
		} else {
			this.tables = detector.detectTables(this);
			return this.tables;
		}
	}

	public boolean isLocked() {
		return locked;
	}

	@Override
	public String toString() {
		return name;
	}

}

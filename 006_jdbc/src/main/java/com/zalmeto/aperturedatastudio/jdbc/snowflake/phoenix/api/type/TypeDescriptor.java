/*
 * Holds, in final fields, the id, registry and display names, accessor, column type, limits and
 * profile text that TypeFactory passes to createType whenever it builds a new type.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.TypeLimits;

public class TypeDescriptor {
	final int code;
	final String name;
	final String displayName;
	final TypeAccessor<?, ?, ?> baseType;
	final ColumnType sqlType;
	final TypeLimits handler;
	final String profileText;

	public TypeDescriptor(
		final int code,
		final String name,
		final String displayName,
		final TypeAccessor<?, ?, ?> baseType,
		final ColumnType sqlType,
		final TypeLimits handler,
		final String profileText) {
		this.code = code;
		this.name = name;
		this.displayName = displayName;
		this.baseType = baseType;
		this.sqlType = sqlType;
		this.handler = handler;
		this.profileText = profileText;
	}

	public String profile() {
		// A missing profile comes back as an empty string, so callers never need a null check.
		return (profileText == null) ? "" : profileText;
	}
}

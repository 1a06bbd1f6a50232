/*
 * Parses a parameter spec of the form name=format, where the format may hold a "{}" placeholder,
 * then gathers values and renders them comma-joined between the text before and after that
 * placeholder. The column-based constructor reads the spec from the owner column, which must be a
 * ZephyrColumn. For example "ids=[{}]" with values a and b gives name "ids" and text "[a,b]".
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

public class NamedParameter {

	private final ColumnMetadata2 owner;
	private final String name;
	private final String prefix;
	private final String suffix;
	private StringBuilder values;

	public NamedParameter(ColumnMetadata2 owner)
	{
		this(owner, ((ZephyrColumn) owner.getColumn()).getParameterSpec());
	}

	public NamedParameter(String pathAndFormat)
	{
		this(null, pathAndFormat);
	}

	private NamedParameter(ColumnMetadata2 owner, final String pathAndFormat)
	{
		this.owner = owner;
		// Only the first '=' splits, so "q=a=b" yields name "q" and format "a=b".
		final int index = pathAndFormat.indexOf('=');
		String format;
		if (index == -1)
		{
			this.name = pathAndFormat;
			format = "";
		}
		else
		{
			this.name = pathAndFormat.substring(0, index);
			format = pathAndFormat.substring(index + 1);
		}

		final int placeholder = format.indexOf("{}");
		if (placeholder > -1)
		{
			this.prefix = format.substring(0, placeholder);
			this.suffix = format.substring(placeholder + 2);
		}
		else
		{
			// Without "{}" any format text is dropped, and toString yields only the values.
			this.prefix = null;
			this.suffix = null;
		}

		this.values = null;
	}

	public String name() {
		return name;
	}

	public ColumnMetadata2 getOwner()
	{
		return this.owner;
	}

	public void append(String value)
	{
		// The first value starts a fresh builder with no comma, and each later value is preceded
		// by one.
		this.values = (this.values == null ? new StringBuilder() : this.values.append(',')).append(value);
	}

	public boolean isEmpty()
	{
		return this.values == null;
	}

	public String value() {
		// Requires at least one append, since values stays null until then.
		return this.values.toString();
	}

	@Override
	public String toString()
	{
		if (this.values == null) return "";
		final StringBuilder str;
		if (this.prefix == null && this.suffix == null)
		{
			str = this.values;
		}
		else
		{
			str = new StringBuilder();
			if (this.prefix != null) str.append(this.prefix);
			str.append(this.values);
			if (this.suffix != null) str.append(this.suffix);
		}
		return str.toString();
	}
}

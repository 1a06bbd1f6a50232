package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IdentifierQuoter;

/** Builds the schema-qualified, quoted name of a table. */
public class QualifiedNameBuilder
{
	private final StringBuilder text = new StringBuilder();

	void append(BaseStatement table)
	{
		SchemaRef ref = table.getSchemaRef();
		if (ref.schema != null)
			text.append(IdentifierQuoter.getInstance().quote(ref.schema.name)).append('.');
		text.append(IdentifierQuoter.getInstance().quote(ref.name));
	}

	/** The name built; the builder starts empty again. */
	String build()
	{
		String result = text.toString();
		text.setLength(0);
		return result;
	}
}

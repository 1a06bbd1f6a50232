package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;

/** A source of schemas, tables and fields of a meta tree */
public interface MetaTreeSource
{
	ArrayList<MetaSchema2> getSchemas();

	ArrayList<MetaTableEntry> getTables(MetaSchema2 schema);

	ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> getFields(MetaTableEntry table);
}

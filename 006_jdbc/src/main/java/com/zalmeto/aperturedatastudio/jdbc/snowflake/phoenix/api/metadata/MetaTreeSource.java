package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;

/** A source of schemas, tables and fields of a meta tree */
public interface MetaTreeSource
{
	ArrayList<MetaSchemaEntry> getSchemas();

	ArrayList<MetaTableEntry> getTables(MetaSchemaEntry schema);

	ArrayList<com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn> getFields(MetaTableEntry table);
}

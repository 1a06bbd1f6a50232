package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.Types;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * The system table INFORMATION_SCHEMA.SYSTEM_TABLES: a row for each table of the service's
 * schemas, in the columns of DatabaseMetaData.getTables, filled anew for each scan.
 */
class ServiceTables extends BaseStatement
{
	static final String NAME = "SYSTEM_TABLES";
	static final String SCHEMA = "INFORMATION_SCHEMA";
	private static final String[] COLUMNS = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
		"TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };

	ServiceTables(Database database) throws SchemaException
	{
		super(database, new SchemaRef(NAME, new SchemaRef(SCHEMA, null)), 0);
		for (String column : COLUMNS)
			addExpr(new ColumnDef(column, Types.VARCHAR, 128, 0, true));
	}

	@Override
	void fillSystemTable(CloudSession session, MetadataContext context) throws SchemaException
	{
		prepare(session);
		for (int s = 0; database.metadata != null && s < database.metadata.getSchemaCount(); s++)
		{
			ViewMetadata view = database.metadata.getSchemaAt(s);
			SchemaMetadata tables = view.getMapHolder();
			for (int i = 0; tables != null && i < tables.getColumnCount(); i++)
			{
				Object[] row = newRow();
				row[1] = view.getName();
				row[2] = tables.getColumn(i).getName();
				row[3] = "TABLE";
				addRow(row);
			}
		}
	}
}

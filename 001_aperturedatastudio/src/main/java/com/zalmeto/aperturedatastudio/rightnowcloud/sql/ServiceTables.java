package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.sql.Types;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * The system tables INFORMATION_SCHEMA.SYSTEM_TABLES, SYSTEM_COLUMNS, SYSTEM_PRIMARYKEYS,
 * SYSTEM_SCHEMAS, SYSTEM_PROCEDURES, SYSTEM_PROCEDURECOLUMNS, SYSTEM_CROSSREFERENCE and
 * SYSTEM_INDEXINFO: the service's schemas, their tables, columns, keys, procedures with their
 * parameters and the relationships of the map, in the columns of DatabaseMetaData.getTables,
 * getColumns, getPrimaryKeys, getSchemas, getProcedures, getProcedureColumns, getImportedKeys and
 * getIndexInfo, filled anew for each scan.
 */
class ServiceTables extends BaseStatement
{
	static final String NAME = "SYSTEM_TABLES";
	static final String SCHEMA = "INFORMATION_SCHEMA";
	private static final String[] TABLES = { NAME, "SYSTEM_COLUMNS", "SYSTEM_PRIMARYKEYS", "SYSTEM_SCHEMAS", "SYSTEM_PROCEDURES",
		"SYSTEM_PROCEDURECOLUMNS", "SYSTEM_CROSSREFERENCE", "SYSTEM_INDEXINFO" };
	/** The columns of each table; a name ending in '#' is of type INTEGER. */
	private static final String[][] COLUMNS = {
		{ "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
			"SELF_REFERENCING_COL_NAME", "REF_GENERATION" },
		{ "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE#", "TYPE_NAME", "COLUMN_SIZE#", "BUFFER_LENGTH#",
			"DECIMAL_DIGITS#", "NUM_PREC_RADIX#", "NULLABLE#", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE#", "SQL_DATETIME_SUB#",
			"CHAR_OCTET_LENGTH#", "ORDINAL_POSITION#", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
			"SOURCE_DATA_TYPE#", "IS_AUTOINCREMENT", "IS_GENERATED" },
		{ "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ#", "PK_NAME" },
		{ "TABLE_SCHEM", "TABLE_CATALOG" },
		{ "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE#",
			"SPECIFIC_NAME" },
		{ "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE#", "DATA_TYPE#", "TYPE_NAME", "PRECISION#",
			"LENGTH#", "SCALE#", "RADIX#", "NULLABLE#", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE#", "SQL_DATETIME_SUB#",
			"CHAR_OCTET_LENGTH#", "ORDINAL_POSITION#", "IS_NULLABLE", "SPECIFIC_NAME" },
		{ "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME",
			"FKCOLUMN_NAME", "KEY_SEQ#", "UPDATE_RULE#", "DELETE_RULE#", "FK_NAME", "PK_NAME", "DEFERRABILITY#" },
		{ "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE#", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE#", "ORDINAL_POSITION#",
			"COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY#", "PAGES#", "FILTER_CONDITION" } };
	private final int table;

	/** The index of the system table of the name, -1 for none. */
	static int indexOf(String schemaName, String tableName)
	{
		for (int i = 0; SCHEMA.equals(schemaName) && i < TABLES.length; i++)
			if (TABLES[i].equals(tableName))
				return i;
		return -1;
	}

	ServiceTables(Database database, int table) throws SchemaException
	{
		super(database, new SchemaRef(TABLES[table], new SchemaRef(SCHEMA, null)), 0);
		this.table = table;
		for (String column : COLUMNS[table])
			addExpr(column.endsWith("#") ? new ColumnDef(column.substring(0, column.length() - 1), Types.INTEGER, 10, 0, true)
				: new ColumnDef(column, Types.VARCHAR, 128, 0, true));
	}

	@Override
	void fillSystemTable(CloudSession session, MetadataContext context) throws SchemaException
	{
		prepare(session);
		for (int s = 0; database.metadata != null && s < database.metadata.getSchemaCount(); s++)
		{
			ViewMetadata view = database.metadata.getSchemaAt(s);
			if (table == 3)
			{
				addRow(new Object[] { view.getName(), null });
				continue;
			}
			SchemaMetadata tables = view.getMapHolder();
			if (table >= 4 && table <= 6)
			{
				fillProcedures(session, view, tables);
				continue;
			}
			for (int i = 0; tables != null && i < tables.getColumnCount(); i++)
			{
				TableMetadata meta = tables.getColumn(i);
				if (table == 0)
					addRow(row(view, meta, "TABLE"));
				for (int c = 0; table != 0 && c < meta.getColumnCount(); c++)
				{
					Column column = meta.getColumn(c);
					if (table == 1)
						addRow(column(view, meta, column, c));
					else if (column.getIndexOrdinal() != -1 && table == 2)
						addRow(row(view, meta, column.getName(), column.getIndexOrdinal() + 1, null));
					else if (column.getIndexOrdinal() != -1)
						addRow(row(view, meta, 0, null, "PK_" + meta.getName(), java.sql.DatabaseMetaData.tableIndexOther,
							column.getIndexOrdinal() + 1, column.getName(), "A", null, null, null));
				}
			}
		}
	}

	/** The procedures of the view's adapter and their parameters, or the relationships of its map. */
	private void fillProcedures(CloudSession session, ViewMetadata view, SchemaMetadata tables) throws SchemaException
	{
		for (int i = 0; table == 6 && tables != null && i < tables.getRelationshipCount(); i++)
		{
			com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Adapter relation = tables.getRelationship(i);
			if (relation.getLeftTable() != null && relation.getRightTable() != null)
				addRow(new Object[] { null, view.getName(), relation.getLeftTable().getName(), relation.getTargetColumn().getName(), null,
					view.getName(), relation.getRightTable().getName(), relation.getColumn().getName(), 1,
					java.sql.DatabaseMetaData.importedKeyNoAction, relation.isCascadeDelete() ? java.sql.DatabaseMetaData.importedKeyCascade
						: java.sql.DatabaseMetaData.importedKeyNoAction, relation.getName(), "PK_" + relation.getLeftTable().getName(),
					java.sql.DatabaseMetaData.importedKeyNotDeferrable });
		}
		com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter adapter = session.getAdapterStatement(view.getName());
		for (com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata p
				: table == 6 || adapter == null ? java.util.Collections.<com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata>emptyList()
					: view.getSchemaCache(adapter).values())
		{
			if (table == 4)
				addRow(new Object[] { null, view.getName(), p.getName(), null, null, null, null, java.sql.DatabaseMetaData.procedureReturnsResult,
					p.getName() });
			for (int c = 0; table == 5 && c < p.getColumnCount(); c++)
			{
				com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta column = p.getColumn(c);
				addRow(new Object[] { null, view.getName(), p.getName(), column.getName(), java.sql.DatabaseMetaData.procedureColumnIn,
					column.getType(), SqlTypeNames.nameOf(column.getType()), column.getPrecision(), column.getLength(), column.getScale(), 10,
					java.sql.DatabaseMetaData.procedureNullable, null, null, null, null, null, c + 1, "YES", p.getName() });
			}
		}
	}

	private Object[] row(ViewMetadata view, TableMetadata meta, Object... values)
	{
		Object[] row = newRow();
		row[1] = view.getName();
		row[2] = meta.getName();
		System.arraycopy(values, 0, row, 3, values.length);
		return row;
	}

	private Object[] column(ViewMetadata view, TableMetadata meta, Column column, int c)
	{
		MetaDataAttribute field = column.getAttribute();
		int type = field == null ? Types.VARCHAR : field.getJdbcType();
		boolean nullable = field == null || field.isNullable();
		return row(view, meta, column.getName(), type, SqlTypeNames.nameOf(type), column.getSize(), null,
			field == null ? 0 : field.getScale(), 10, nullable ? 1 : 0, null, null, null, null, null, c + 1,
			nullable ? "YES" : "NO", null, null, null, null, column.isAutoIncrement() ? "YES" : "NO", "NO");
	}
}

package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ChainBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlNode;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.TreeSet;

/**
 * The metadata providers of the Cassandra adapter: the schema map's keyspaces, tables, columns and
 * key columns as string tables.
 */
public class CassandraMetadataFactory implements ChainBuilder
{
	private static boolean like(String value, String pattern)
	{
		return pattern == null || SqlNode.like(value, pattern);
	}

	@Override
	public TableReader getSchemas(ResourceWriter schema)
	{
		StringTable t = new StringTable(new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, ((CassandraSchema) schema).types);
		TreeSet<String> names = new TreeSet<>();
		for (CassandraTable table : ((CassandraSchema) schema).getTables())
			names.add(table.getSchemaName());
		for (String name : names)
			t.addRow(new String[] {name, null});
		return t;
	}

	@Override
	public TableReader getTables(ResourceWriter schema, String schemaPattern, String tablePattern)
	{
		StringTable t = new StringTable(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"}, ((CassandraSchema) schema).types);
		for (CassandraTable table : ((CassandraSchema) schema).getTables())
			if (like(table.getSchemaName(), schemaPattern) && like(table.getName(), tablePattern))
				t.addRow(new String[] {null, table.getSchemaName(), table.getName(), "TABLE", null});
		return t;
	}

	/**
	 * The SQL type of a column; the type code 25 of bigint and counter is BIGINT.
	 */
	public static int getJdbcType(CassandraColumn column)
	{
		DataType d = column.getColumnType();
		return d == null ? Types.OTHER : d.jdbcType == 25 ? Types.BIGINT : d.jdbcType;
	}

	@Override
	public TableReader getColumns(ResourceWriter schema, String schemaPattern, String tablePattern, String columnPattern)
	{
		StringTable t = new StringTable(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
			"TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
			"COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE"}, ((CassandraSchema) schema).types);
		for (CassandraTable table : ((CassandraSchema) schema).getTables())
		{
			if (!like(table.getSchemaName(), schemaPattern) || !like(table.getName(), tablePattern))
				continue;
			for (int i = 0; i < table.getColumnCount(); i++)
			{
				CassandraColumn c = table.getColumn(i);
				if (!like(c.name, columnPattern))
					continue;
				DataType d = c.getColumnType();
				boolean key = isKey(c);
				t.addRow(new String[] {null, table.getSchemaName(), table.getName(), c.name, String.valueOf(getJdbcType(c)),
					c.getCqlType(), d == null ? null : String.valueOf(d.precision), null, d == null ? null : String.valueOf(d.scale),
					"10", String.valueOf(key ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable), null, null,
					null, null, null, String.valueOf(i + 1), key ? "NO" : "YES"});
			}
		}
		return t;
	}

	/**
	 * A column of the primary key: a key column of the table, or the element key of a child
	 * table (a set's value, a list's position, a map's key).
	 */
	static boolean isKey(CassandraColumn c)
	{
		return c.isKey || c.kind == 1 || c.kind == 4 || c.kind == 8;
	}

	@Override
	public TableReader getPrimaryKeys(ResourceWriter schema, String schemaName, String tableName)
	{
		StringTable t = new StringTable(new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"}, ((CassandraSchema) schema).types);
		for (CassandraTable table : ((CassandraSchema) schema).getTables())
		{
			if ((schemaName != null && !schemaName.equals(table.getSchemaName())) || !table.getName().equals(tableName))
				continue;
			int seq = 0;
			for (int i = 0; i < table.getColumnCount(); i++)
				if (isKey(table.getColumn(i)))
					t.addRow(new String[] {null, table.getSchemaName(), table.getName(), table.getColumn(i).name,
						String.valueOf(++seq), table.getName() + "_pkey"});
		}
		return t;
	}
}

package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.QueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Expression;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryParameter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.TableRef;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the queries on one Cassandra table. A child table of a collection column reads its
 * parent's rows: the column's values are read once and give one row per element.
 */
public class CassandraQueryBuilder implements QueryBuilder
{
	final TableInfo tableInfo;

	public CassandraQueryBuilder(TableInfo tableInfo)
	{
		this.tableInfo = tableInfo;
	}

	private CassandraTable table()
	{
		return (CassandraTable) tableInfo.getReference();
	}

	/**
	 * @return the table's CQL name, keyspace.table, quoted; a child table names its parent
	 */
	public String getTableName()
	{
		CassandraTable t = table();
		String name = t.getParent() instanceof CassandraTable ? t.getParent().getName() : t.getName();
		return (t.getSchemaName() == null ? "" : quote(t.getSchemaName()) + ".") + quote(name);
	}

	/**
	 * The CQL column a table column reads: a list position (name_index) or a map value
	 * (name_value) shares its partner's, and a tuple member (name_n) the tuple's.
	 */
	public static String getCqlName(CassandraColumn column)
	{
		return column.groupSize > 0 || column.kind == 4 || column.kind == 16
			? column.name.substring(0, column.name.lastIndexOf('_')) : column.name;
	}

	/**
	 * The error for a write that leaves a key column null (nullValue) or changes one.
	 */
	public static SqlException restriction(CassandraSession session, boolean nullValue)
	{
		return session.getErrors().restrictionException(nullValue ? CassandraError.NULL_VALUE_CODE : CassandraError.PRIMARY_KEY_CODE);
	}

	public static String quote(String name)
	{
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	/**
	 * select of every column the table reads, with the conditions of where that the key rules let
	 * the node apply; the caller applies the whole condition again to the rows. For a write, a
	 * list position must come with the element's value.
	 */
	public String getCql(CassandraSession session, Expression where, boolean write)
	{
		CassandraTable t = table();
		StringBuilder sb = new StringBuilder("select ");
		String last = null;
		for (int i = 0; i < t.getColumnCount(); i++)
		{
			String name = getCqlName(t.getColumn(i));
			if (name.equals(last))
				continue;
			sb.append(last == null ? "" : ", ").append(quote(name));
			last = name;
		}
		sb.append(" from ").append(getTableName());
		String condition = where == null ? "" : new CqlWhereWriter(session, write).render(where).toString();
		if (!condition.isEmpty())
			sb.append(" where ").append(condition).append(" allow filtering");
		return sb.toString();
	}

	/**
	 * Runs the query with the read consistency, page by page, and returns its rows; a header
	 * skips and caps the rows read.
	 */
	public List<Object[]> read(CassandraSession session, Expression where, QueryHeader header, boolean write)
	{
		CassandraTable t = table();
		String cql = getCql(session, where, write);
		String[] names = new String[t.getColumnCount()];
		CassandraColumn[] columns = new CassandraColumn[names.length];
		for (int i = 0; i < names.length; i++)
			names[i] = (columns[i] = t.getColumn(i)).name;
		ProtocolAdapter protocol = session.getProtocol();
		int count = protocol.executeUpdate(cql, false);
		ResultCursor cursor = new ResultCursor(session, protocol, new QueryParameter() {
			public String getName() { return cql; }
			public TableRef getSource() { return null; }
			public String[] getColumnNames() { return names; }
			public ReferenceMetadata[] getColumns() { return columns; }
			public int getGroupCount() { return 0; }
			public int getChildCount() { return 0; }
			public QueryParameter getChild(int index) { return null; }
			public Object getHeader() { return header; }
			public boolean isInternal() { return false; }
		}, false);
		cursor.reset(count, 0);
		List<Object[]> rows = new ArrayList<>();
		try
		{
			while (cursor.next())
			{
				// An element column holds the reader of its collection, which gives the values of
				// the current element in column order.
				Object[] row = cursor.getRow();
				for (int i = 0; i < row.length; i++)
					if (row[i] instanceof ProtocolValue)
						row[i] = ((ProtocolValue) row[i]).getValue();
				rows.add(row);
			}
		}
		finally
		{
			cursor.close();
		}
		return rows;
	}
}

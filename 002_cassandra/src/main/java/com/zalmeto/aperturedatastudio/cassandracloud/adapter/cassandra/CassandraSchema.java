package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The schema of a Cassandra database, built with the database's schema settings: the schema map
 * of the node's tables, read from system_schema. Key columns come first. With normalizeall every
 * collection of simple elements becomes a child table (table_column) and a tuple one column per
 * member (column_1...); with normalizenonfrozen only the collections that are not frozen become
 * child tables; the other collections, tuples and user types are read as CQL text.
 */
public class CassandraSchema implements ResourceWriter
{
	final MetaDatabase database;
	final CassandraAdapter adapter;
	final CassandraSchemaSettings settings;
	private final List<CassandraTable> tables = new ArrayList<>();
	private final HashMap<String,String> userTypes = new HashMap<>();
	TypeRegistry types;

	public CassandraSchema(MetaDatabase database, CassandraAdapter adapter, CassandraSchemaSettings settings)
	{
		this.database = database;
		this.adapter = adapter;
		this.settings = settings;
	}

	/**
	 * Finds the end of the type name that starts at index i of a type string such as
	 * "map(text,list(int))": the index of the next '(', ',' or ')', or the string's length.
	 */
	public static int findType(String type, int i)
	{
		int n = type.length();
		while (i < n && "(,)".indexOf(type.charAt(i)) < 0)
			i++;
		return i;
	}

	public List<CassandraTable> getTables()
	{
		return tables;
	}

	/**
	 * The table as the query builder takes it.
	 */
	public TableInfo getTableInfo(CassandraTable table)
	{
		return new TableInfo() {
			public ReferenceMetadata getReference() { return table; }
			public Resource getResource() { return () -> CassandraSchema.this; }
		};
	}

	/**
	 * Reads the rows of a system_schema table; a type with arguments is read as CQL text.
	 */
	private List<Object[]> read(CassandraSession session, String name, String[] columns, String... types)
	{
		CassandraTable t = new CassandraTable("system_schema", name, null);
		for (int i = 0; i < columns.length; i++)
			new CassandraColumn(t, columns[i], types[i], types[i].indexOf('(') < 0 ? 0 : 32, codec(session, types[i]), null);
		return ((CassandraQueryBuilder) adapter.createQueryBuilder(getTableInfo(t))).read(session, null, null, false);
	}

	/**
	 * The codec of a type in the form "map(text,list(int))", with its arguments read; null for a
	 * type the protocol version cannot read.
	 */
	private static Codec codec(CassandraSession session, String type)
	{
		int end = findType(type, 0);
		Codec codec = session.getTypes().lookup(type.substring(0, end));
		if (codec != null && end < type.length())
			codec.parse(type, end);
		return codec;
	}

	/**
	 * A CQL type such as "frozen<map<text, list<int>>>" in the codecs' form, "map(text,list(int))";
	 * a user type becomes udt(field:type,...).
	 */
	private String codecType(String keyspace, String cql)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("frozen<|[^<>,\\s]+|[<>,]").matcher(cql.replace("\"", ""));
		int depth = 0;
		ArrayList<Boolean> frozen = new ArrayList<>();
		while (m.find())
		{
			String token = m.group();
			if (token.equals("frozen<"))
				frozen.add(depth++, true);
			else if (token.equals("<"))
			{
				frozen.add(depth++, false);
				sb.append('(');
			}
			else if (token.equals(">"))
			{
				if (!frozen.remove(--depth))
					sb.append(')');
			}
			else if (token.equals(","))
				sb.append(',');
			else
				sb.append(userTypes.getOrDefault(keyspace + "." + token, token.toLowerCase()));
		}
		return sb.toString();
	}

	/**
	 * Reads the schema map again from the node.
	 */
	public void refresh(CassandraSession session)
	{
		tables.clear();
		userTypes.clear();
		types = session.getTypes();
		HashSet<String> indexed = new HashSet<>();
		if (session.connectionContext.ProtocolVersion > 2)
		{
			for (Object[] r : read(session, "types", new String[] {"keyspace_name", "type_name", "field_names", "field_types"},
					"text", "text", "list(text)", "list(text)"))
			{
				// Lists of text read as ["a", "b"]; a field type holds no double quote.
				List<String> names = quoted(r[2]), fieldTypes = quoted(r[3]);
				StringBuilder sb = new StringBuilder("udt(");
				for (int i = 0; i < names.size(); i++)
					sb.append(i == 0 ? "" : ",").append(names.get(i)).append(':').append(codecType((String) r[0], fieldTypes.get(i)));
				userTypes.put(r[0] + "." + r[1], sb.append(')').toString());
			}
			for (Object[] r : read(session, "indexes", new String[] {"keyspace_name", "table_name", "options"},
					"text", "text", "map(text,text)"))
			{
				Matcher m = Pattern.compile("'target': '([^']*)'").matcher(String.valueOf(r[2]));
				if (m.find())
					indexed.add(r[0] + "." + r[1] + "." + m.group(1).replace("\"", ""));
			}
		}
		LinkedHashMap<String,List<Object[]>> byTable = new LinkedHashMap<>();
		for (Object[] r : read(session, "columns", new String[] {"keyspace_name", "table_name", "column_name", "kind", "position", "type"},
				"text", "text", "text", "text", "int", "text"))
			byTable.computeIfAbsent(r[0] + "." + r[1], k -> new ArrayList<>()).add(r);
		int format = settings.getSchemaFormat();
		for (List<Object[]> columns : byTable.values())
		{
			// partition key, then clustering columns, by position; then the others by name
			columns.sort(Comparator.comparing((Object[] r) -> r[3].equals("partition_key") ? 0 : r[3].equals("clustering") ? 1 : 2)
				.thenComparing(r -> r[3].equals("partition_key") || r[3].equals("clustering") ? String.format("%09d", r[4]) : (String) r[2]));
			String keyspace = (String) columns.get(0)[0];
			CassandraTable table = new CassandraTable(keyspace, (String) columns.get(0)[1], null);
			tables.add(table);
			List<CassandraColumn> keys = new ArrayList<>();
			for (Object[] r : columns)
			{
				String name = (String) r[2], cql = (String) r[5];
				String type = codecType(keyspace, cql);
				String base = type.substring(0, findType(type, 0));
				String prefix = keyspace + "." + table.getName() + ".";
				boolean collection = base.equals("list") || base.equals("set") || base.equals("map");
				if (collection && type.indexOf('(', base.length() + 1) < 0 && session.connectionContext.ProtocolVersion > 2
					&& (format == CassandraSchemaSettings.SCHEMA_FORMAT_NORMALIZE_ALL
						|| format == CassandraSchemaSettings.SCHEMA_FORMAT_NORMALIZE_NON_FROZEN && !cql.startsWith("frozen<")))
				{
					CassandraTable child = new CassandraTable(keyspace, table.getName() + "_" + name, table);
					tables.add(child);
					for (CassandraColumn key : keys)
						copy(child, key);
					// An element column is not marked indexed: in a WHERE list the writer would compare
					// the collection itself with the element.
					String[] elements = type.substring(base.length() + 1, type.length() - 1).split(",");
					if (base.equals("set"))
						column(session, child, name, elements[0], 1);
					else if (base.equals("list"))
					{
						column(session, child, name, elements[0], 2);
						column(session, child, name + "_index", "int", 4);
					}
					else
					{
						column(session, child, name, elements[0], 8);
						column(session, child, name + "_value", elements[1], 16);
					}
				}
				else if (base.equals("tuple") && format == CassandraSchemaSettings.SCHEMA_FORMAT_NORMALIZE_ALL)
				{
					Codec tuple = codec(session, type);
					List<String> members = new ArrayList<>();
					for (int i = base.length() + 1, depth = 0, start = i; i < type.length(); i++)
					{
						char c = type.charAt(i);
						if (depth == 0 && (c == ',' || c == ')'))
						{
							members.add(type.substring(start, i));
							start = i + 1;
						}
						depth += c == '(' ? 1 : c == ')' ? -1 : 0;
					}
					for (int i = 0; i < members.size(); i++)
					{
						String member = members.get(i);
						CassandraColumn c = new CassandraColumn(table, name + "_" + (i + 1), member, 0, tuple,
							dataType(session, member.substring(0, findType(member, 0))));
						c.groupSize = i + 1;
					}
				}
				else
				{
					CassandraColumn c = column(session, table, name, type, base.equals(type) ? 0 : 32);
					if (c == null)
						continue;
					c.isKey = !r[3].equals("regular") && !r[3].equals("static");
					c.isPartitionKey = r[3].equals("partition_key");
					c.isIndexed = indexed.contains(prefix + name);
					if (c.isKey)
						keys.add(c);
				}
			}
		}
	}

	/**
	 * Adds a column of a type the codecs read; null for a type they do not.
	 */
	private CassandraColumn column(CassandraSession session, CassandraTable table, String name, String type, int kind)
	{
		Codec codec = codec(session, type);
		return codec == null ? null
			: new CassandraColumn(table, name, type, kind, codec, dataType(session, type.substring(0, findType(type, 0))));
	}

	private static DataType dataType(CassandraSession session, String base)
	{
		TypeDescriptor d = session.getTypes().getType(base);
		return d == null ? null : d.getDataType();
	}

	private static void copy(CassandraTable child, CassandraColumn key)
	{
		CassandraColumn c = new CassandraColumn(child, key.name, key.getCqlType(), 0, key.decoder, key.getColumnType());
		c.isKey = true;
		c.isPartitionKey = key.isPartitionKey;
		c.isIndexed = key.isIndexed;
	}

	private static List<String> quoted(Object list)
	{
		List<String> items = new ArrayList<>();
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(list == null ? "" : list.toString());
		while (m.find())
			items.add(m.group(1));
		return items;
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectIterator;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.DatabaseProperties;

/**
 * An open database of the engine: its name and location, settings, tables, views, sessions and
 * the metadata of the service it maps.
 */
public class Database extends CloudDatabase
{
	/** The sessions open on the database. */
	public static final class Sessions
	{
		private final ArrayList<CloudSession> list = new ArrayList<CloudSession>();

		synchronized void register(CloudSession session)
		{
			list.add(session);
			RequestDispatcher.register(session);
		}

		synchronized void unregister(CloudSession session)
		{
			list.remove(session);
			RequestDispatcher.unregister(session);
		}

		/** Every session for a session that may see them all, else the session alone. */
		synchronized CloudSession[] sessionsFor(CloudSession session)
		{
			if (session.isConnected())
				return list.toArray(new CloudSession[0]);
			return new CloudSession[] { session };
		}

		synchronized int size()
		{
			return list.size();
		}
	}

	/** The tables of the database. */
	public static final class Statements
	{
		private final ArrayList<BaseStatement> list = new ArrayList<BaseStatement>();

		synchronized void add(BaseStatement table)
		{
			list.add(table);
		}

		synchronized BaseStatement find(String name)
		{
			for (BaseStatement t : list)
				if (t.getName().equals(name))
					return t;
			return null;
		}

		ObjectIterator iterator()
		{
			final Object[] items = list.toArray();
			return new ObjectIterator()
			{
				int i;
				public boolean hasNext() { return i < items.length; }
				public Object next() { return items[i++]; }
				public int nextInt() { return i++; }
			};
		}

		/** Every column of every table, as column descriptors. */
		ObjectIterator columnIterator()
		{
			final ArrayList<ColumnDescriptor> columns = new ArrayList<ColumnDescriptor>();
			for (BaseStatement t : list.toArray(new BaseStatement[0]))
				for (int c = 0; c < t.columnCount; c++)
					columns.add(new ColumnDescriptor(t, c));
			final Object[] items = columns.toArray();
			return new ObjectIterator()
			{
				int i;
				public boolean hasNext() { return i < items.length; }
				public Object next() { return items[i++]; }
				public int nextInt() { return i++; }
			};
		}
	}

	/** The options of the database's script log. */
	public static final class ScriptOptions
	{
		int scriptFormat;
		int writeDelay = 20;

		int getScriptFormat() { return scriptFormat; }
		int getWriteDelay() { return writeDelay; }
	}

	/** The views (schemas of the service) by name. */
	public final class Views
	{
		ViewMetadata lookup(String schema)
		{
			return metadata == null ? null : metadata.getSchema(schema);
		}
	}

	/** The metadata of the service's tables. */
	public final class Catalog
	{
		TableMetadata find(SchemaRef ref)
		{
			return metadata == null ? null : metadata.resolveTable(ref);
		}
	}

	private final String name;
	private final String location;
	final Properties properties;
	boolean readOnly;
	final Sessions sessions = new Sessions();
	final Statements statements = new Statements();
	final ScriptOptions scriptOptions = new ScriptOptions();
	final Views views = new Views();
	final Catalog catalog = new Catalog();
	final StatementCache cache = new StatementCache();
	/** The service's metadata, set when the first session connects. */
	com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.CloudDatabase metadata;

	Database(String name, String location, Properties properties, Logger logger)
	{
		super(logger);
		this.name = name;
		this.location = location;
		this.properties = properties;
		this.readOnly = "true".equalsIgnoreCase(properties.getProperty("readonly"));
	}

	String getName() { return name; }
	String getLocation() { return location; }
	String getFileLocation() { return location; }

	/** The location without its directory. */
	String getFilePrefix()
	{
		int slash = Math.max(location.lastIndexOf('/'), location.lastIndexOf('\\'));
		return location.substring(slash + 1);
	}

	boolean isIgnoreCase() { return "true".equalsIgnoreCase(properties.getProperty("ignorecase")); }
	boolean isReferentialIntegrity() { return !"false".equalsIgnoreCase(properties.getProperty("referential_integrity")); }

	DatabaseProperties getDatabaseProperties()
	{
		DatabaseProperties info = new DatabaseProperties(properties);
		info.declare("readonly", "false", "boolean");
		info.declare("ignorecase", "false", "boolean");
		info.declare("referential_integrity", "true", "boolean");
		return info;
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;

/**
 * The running database the sessions share: its schemas, transactions, statement log and the
 * store that keeps the metadata of the service.
 */
public class DriverEnvironment extends Database implements SessionContext
{
	/** The schemas by name. */
	public final class Schemas
	{
		private final HashMap<String, SchemaRef> byName = new HashMap<String, SchemaRef>();
		private final SchemaRef defaultSchema;

		Schemas()
		{
			defaultSchema = lookup("PUBLIC");
		}

		SchemaRef getDefault() { return defaultSchema; }

		synchronized SchemaRef lookup(String name)
		{
			return byName.computeIfAbsent(name.toUpperCase(), n -> new SchemaRef(n, null));
		}

		String getNameOf(String name)
		{
			return lookup(name).displayName;
		}

		/** The information and system schemas hold no tables a user may change. */
		boolean isUnavailable(SchemaRef schema)
		{
			return schema == null || "_SYSTEM".equals(schema.name) || "INFORMATION_SCHEMA".equals(schema.name);
		}

		/** After each request: a request that changed the schemas makes a checkpoint due. */
		void afterRequest(CloudSession session, Checkpoints checkpoints)
		{
			if (changed)
			{
				changed = false;
				checkpoints.markDue();
			}
		}

		boolean changed;
	}

	/** The statement log: what the sessions ran, for the record, and when to checkpoint. */
	public final class Checkpoints
	{
		final Log log = new Log();
		private boolean due;

		void execute(CloudSession session, String sql) throws SchemaException
		{
			log.log(3, session.getSessionId() + ": " + sql);
		}

		void commitTx(CloudSession session) throws SchemaException
		{
			log.log(3, session.getSessionId() + ": COMMIT");
		}

		void markDue() { due = true; }
		boolean isDue() { return due; }

		/** The rows live in memory and the metadata is written when it changes: nothing is left to write. */
		void checkpoint(boolean defrag) throws SchemaException
		{
			due = false;
			log.log(3, "CHECKPOINT" + (defrag ? " DEFRAG" : ""));
		}
	}

	/** Writes the statement log to the engine's logger. */
	public final class Log
	{
		void log(int level, String text)
		{
			Level l = level <= 1 ? Level.WARNING : level == 2 ? Level.INFO : Level.FINEST;
			if (logger.isLoggable(l))
				logger.log(l, text);
		}
	}

	/** The changes queued by sessions outside autocommit, applied on commit. */
	public final class Transactions
	{
		private long lastId;

		synchronized long nextId() { return ++lastId; }

		void enqueue(CloudSession session, PendingRequest request)
		{
			logger.log(Level.FINEST, "queued change of session {0}", session.getSessionId());
		}

		/** Commits: applies the queued changes in order and empties the queue. */
		void release(CloudSession session) throws SchemaException
		{
			try
			{
				for (Object o : session.requestQueue.toArray())
					((PendingRequest) o).commit();
			}
			finally
			{
				session.requestQueue.clear();
			}
		}

		/** Rolls back: drops the queued changes. */
		void discard(CloudSession session)
		{
			session.requestQueue.clear();
		}

		/** Drops the changes queued after the savepoint. */
		void rollbackToSavepoint(CloudSession session, String name)
		{
			SavepointStack points = session.savepoints;
			Object mark = points.get(name);
			if (mark instanceof Integer)
				rollbackToMark(session, ((Integer) mark).intValue(), false);
		}

		void rollbackToMark(CloudSession session, int mark, boolean all)
		{
			while (session.requestQueue.size() > mark)
				session.requestQueue.remove(session.requestQueue.size() - 1);
		}
	}

	/** Which system tables the engine fills. */
	public static final class Features
	{
		boolean supports(String systemTable)
		{
			return SystemTableMap.lookup(systemTable) >= 0;
		}
	}

	final Logger logger;
	final Schemas schemas;
	final Checkpoints checkpoints = new Checkpoints();
	final Transactions transactions = new Transactions();
	final Features features = new Features();
	final SchemaRegistry schemaRegistry;
	/** A restricted database is opened read-only and may not be made writable. */
	final boolean restricted;
	private StreamStore store;
	private int flags;

	DriverEnvironment(String name, String location, Properties properties, Logger logger, StreamStore store)
	{
		super(name, location, properties, logger);
		this.logger = logger;
		this.store = store;
		this.restricted = readOnly;
		this.schemas = new Schemas();
		this.schemaRegistry = getRegistry();
	}

	@Override
	public StreamStore getStore() { return store; }

	void setStore(StreamStore store) { this.store = store; }

	@Override
	String getName() { return super.getName(); }

	/** Bit 0: a SELECT INTO target was created in this request. */
	int getFlags() { return flags; }

	void setFlag(boolean set)
	{
		flags = set ? flags | 1 : flags & ~1;
	}

	/** Grants are checked when the database was opened with a user list. */
	boolean requiresCheck()
	{
		return "true".equalsIgnoreCase(properties.getProperty("checkgrants"));
	}

	/** The last session is gone: the database closes. */
	void releaseResources()
	{
		if (sessions.size() == 0)
			ConnectionFactory.close(this);
	}
}

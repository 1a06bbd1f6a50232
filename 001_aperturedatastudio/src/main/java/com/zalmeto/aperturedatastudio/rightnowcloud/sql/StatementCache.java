package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashMap;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.StatementState;

/**
 * The compiled statements of a database by id, shared by the sessions that prepared the same SQL
 * in the same schema, and the open sources of cached statements.
 */
public class StatementCache
{
	private final HashMap<Integer, CompiledStatement> byId = new HashMap<Integer, CompiledStatement>();
	private final HashMap<String, CompiledStatement> bySql = new HashMap<String, CompiledStatement>();
	/** For each statement id, the ids of the sessions using it and how often. */
	private final HashMap<Integer, HashMap<Integer, Integer>> users = new HashMap<Integer, HashMap<Integer, Integer>>();
	private final HashMap<BaseStatement, StatementState> sources = new HashMap<BaseStatement, StatementState>();
	private int nextId = 1;

	/** Compiles the SQL for the session, or shares the statement compiled for it before. */
	synchronized CompiledStatement prepare(CloudSession session, String sql) throws SchemaException
	{
		String key = session.getSchemaName(null) + "\u0000" + sql;
		CompiledStatement statement = bySql.get(key);
		if (statement == null || !statement.isValid())
		{
			statement = session.compileStatement(sql);
			statement.sql = sql;
			statement.id = nextId++;
			bySql.put(key, statement);
			byId.put(statement.id, statement);
		}
		users.computeIfAbsent(statement.id, k -> new HashMap<Integer, Integer>()).merge(session.getSessionId(), 1, Integer::sum);
		return statement;
	}

	/**
	 * The statement of the id, or null when there is none; with recompile an invalidated statement
	 * is compiled again, and one that no longer compiles gives null.
	 */
	synchronized CompiledStatement lookup(CloudSession session, int id, boolean recompile)
	{
		CompiledStatement statement = byId.get(id);
		if (statement != null && recompile && !statement.isValid())
		{
			try
			{
				CompiledStatement fresh = session.compileStatement(statement.sqlText);
				fresh.sql = statement.sqlText;
				fresh.id = id;
				byId.put(id, fresh);
				statement = fresh;
			}
			catch (SchemaException e)
			{
				return null;
			}
		}
		return statement;
	}

	/** The session stops using the statement; the last user frees it unless kept. */
	synchronized void freeStatement(int id, int sessionId, boolean keep)
	{
		HashMap<Integer, Integer> u = users.get(id);
		if (u != null)
		{
			u.computeIfPresent(sessionId, (k, n) -> n > 1 ? n - 1 : null);
			if (u.isEmpty() && !keep)
				remove(id);
		}
	}

	synchronized void closeSession(int sessionId)
	{
		for (Integer id : users.keySet().toArray(new Integer[0]))
		{
			HashMap<Integer, Integer> u = users.get(id);
			u.remove(sessionId);
			if (u.isEmpty())
				remove(id);
		}
	}

	private void remove(int id)
	{
		users.remove(id);
		CompiledStatement s = byId.remove(id);
		if (s != null)
			bySql.values().remove(s);
	}

	/** Opens the source of a cached statement; a header line makes the source appendable. */
	synchronized StatementState open(BaseStatement table, String source, boolean readHeader, boolean reversed) throws SchemaException
	{
		StatementState state = new StatementState(readHeader, 0);
		sources.put(table, state);
		return state;
	}

	synchronized void release(BaseStatement table) throws SchemaException
	{
		StatementState state = sources.remove(table);
		if (state != null)
			state.close(true);
	}
}

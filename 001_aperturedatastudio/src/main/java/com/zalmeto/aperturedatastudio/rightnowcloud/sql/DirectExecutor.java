package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Runs SQL text given directly: statements are compiled and executed at once, and the session
 * commands (COMMIT, ROLLBACK, SAVEPOINT, SET AUTOCOMMIT/READONLY/SCHEMA, CHECKPOINT, EXPLAIN PLAN
 * FOR) are carried out here. Errors come back as an error reply.
 */
public class DirectExecutor
{
	private final CloudSession session;

	DirectExecutor(CloudSession session)
	{
		this.session = session;
	}

	ProtocolMessage execute(String sql)
	{
		try
		{
			if (sql == null)
				throw ErrorFactory.forCode(48);
			CompiledStatement statement = session.compileStatement(sql);
			statement.sql = sql;
			if (statement.type == 9)
				return command(sql);
			return session.runStatement(statement, new Object[0]);
		}
		catch (Throwable t)
		{
			return new ProtocolMessage(t, sql);
		}
	}

	private ProtocolMessage command(String sql) throws Exception
	{
		SqlParams tokens = new SqlParams(sql);
		String word = tokens.nextToken().toUpperCase();
		String second = tokens.nextToken();
		switch (word)
		{
			case "COMMIT":
				session.commit();
				break;
			case "ROLLBACK":
				if (second.equalsIgnoreCase("TO"))
				{
					tokens.nextToken();
					session.rollbackToSavepoint(tokens.nextToken());
				}
				else
					session.rollback();
				break;
			case "SAVEPOINT":
				session.setSavepoint(second);
				break;
			case "RELEASE":
				session.releaseSavepoint(tokens.nextToken());
				break;
			case "CHECKPOINT":
				session.getEnvironment().checkpoints.checkpoint(second.equalsIgnoreCase("DEFRAG"));
				break;
			case "SET":
			{
				String value = tokens.nextToken();
				switch (second.toUpperCase())
				{
					case "AUTOCOMMIT":
						session.setAutoCommit(Boolean.parseBoolean(value));
						break;
					case "READONLY":
						session.setReadOnly(Boolean.parseBoolean(value));
						break;
					case "SCHEMA":
						session.setSchema(value.startsWith("\"") ? value.substring(1, value.length() - 1) : value.toUpperCase());
						break;
					default:
						throw ErrorFactory.createWithValue(11, second);
				}
				break;
			}
			case "EXPLAIN":
			{
				// EXPLAIN PLAN FOR <select>: one row per line of the plan
				String plan = tokens.nextToken();
				if (!second.equalsIgnoreCase("PLAN") || !plan.equalsIgnoreCase("FOR"))
					throw ErrorFactory.createWithValue(11, second);
				CompiledStatement statement = session.compileStatement(sql.substring(tokens.getPosition()));
				ProtocolMessage result = ProtocolMessage.create("OPERATION", java.sql.Types.VARCHAR);
				if (statement.query != null)
					for (BaseTableAccess t : statement.query.tables)
						for (String line : t.describe(session).split("\n"))
							result.addRow(new Object[] { line });
				return result;
			}
			default:
				throw ErrorFactory.createWithValue(11, word);
		}
		return new ProtocolMessage(ProtocolMessage.COUNT);
	}

	/** SELECT INTO: makes the target table from the rows, at most rowLimit when positive. */
	ProtocolMessage runDirect(ProtocolMessage rows, AccessControl.Grant target, int rowLimit) throws SchemaException
	{
		DriverEnvironment environment = session.getEnvironment();
		SchemaRef schema = session.lookupSchema(target.owner == null ? null : target.owner.name);
		BaseStatement table = new BaseStatement(environment, new SchemaRef(target.name, schema), 3);
		table.setColumns(rows.resultColumns, 0);
		int count = 0;
		for (ParamSet p = rows.rows; p != null && (rowLimit <= 0 || count < rowLimit); p = p.next, count++)
			table.insert(session, p.values);
		environment.statements.add(table);
		environment.setFlag(true);
		ProtocolMessage result = new ProtocolMessage(ProtocolMessage.COUNT);
		result.updateCount = count;
		return result;
	}
}

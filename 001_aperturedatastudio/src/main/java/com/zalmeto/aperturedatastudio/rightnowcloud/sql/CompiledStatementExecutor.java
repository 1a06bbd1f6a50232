package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ColumnSet;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowBatch;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.Span;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.BundleList;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.SavepointStack;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.java.JavaCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Executes a {@link CompiledStatement} against a {@link CloudSession}, with one
 * {@code execute...} method for each statement kind.
 */
final class CompiledStatementExecutor
{
	/** Source control revision identifier. */
	static java.lang.String revision = "$Revision$";

	private CloudSession connection;
	private ProtocolMessage result;

	/**
	 * Constructs an executor bound to the given session and allocates an
	 * empty result message for reuse across calls.
	 */
	CompiledStatementExecutor(CloudSession db)
	{
		this.connection = db;
		// This kind 1 message is reused by several execute methods, which overwrite its update
		// count on each call. A caller holding an earlier reply sees the count change.
		this.result = new ProtocolMessage(ProtocolMessage.COUNT);
	}

	/**
	 * Binds the given values to the statement's parameters and executes it.
	 *
	 * @param  statement The prepared (compiled) statement.
	 * @param  bindings  The values that will replace the parameters in the
	 *                   statement.
	 *
	 * @return The message that the statement generates on execution.
	 */
	final ProtocolMessage execute(CompiledStatement statement, Object[] bindings)
	{
		ProtocolMessage message = null;

		JavaCompat.initialize();

		/*
		 * Attach the supplied binding values to the statement's bound
		 * variables.
		 */
		int n = statement.parameters.length;
        for(int ix = 0; n > ix; ix++)
        {
			// Bindings must have at least as many entries as the statement has parameters; extra
			// entries are ignored.
			statement.parameters[ix].bind(bindings[ix]);
        }

		// Binding above sits outside this block, so a short bindings array or a bind failure
		// propagates to the caller, and the statement is not released.
		try
		{
			/* Bind the statement to the current connection. */
			statement.attach(this.connection);

			/* Dispatch on the kind of the statement. */
			message = dispatch(statement);
		}
		catch (Throwable thrown)
		{
			// Any Throwable, errors included, is turned into an error message carrying the SQL
			// text instead of being thrown.
			message = new ProtocolMessage(thrown, statement.sql);
		}

		/* Release any attached resources. */
		if (!statement.retained)
		{
			statement.release(this.connection);
		}

		// A null message from dispatch is answered with the session's shared OK reply.
		return message != null ? message : this.connection.okReply;
	}

	/**
	 * Will fetch one window of rows.
	 *
	 * @param  statement The prepared (compiled) statement.
	 *
	 * @return The message that the statement generates on execution.
	 */
	final ProtocolMessage fetch(CompiledStatement statement)
	{
		ProtocolMessage message = null;
		Query query = statement.query;

		try
		{
			/* Restore any saved session state from the statement. */
			this.connection.adapter.restore(statement.savedState);

			/* Fetch the next window of rows. */
			int fetchSize = this.connection.fetchCount;
			message = query.executeWithLimit(this.connection, fetchSize);

			/* Save any session state that the adapter requires to persist. */
			statement.savedState = this.connection.adapter.save();

			/*
			 * Indicate that the statement is NOT retained, if it is its
			 * last time.
			 */
			if (message.getKind() != 1)
			{
				statement.retained = false;
			}
		}
		catch (Throwable thrown)
		{
			// A failure frees the statement at once and ends the window sequence.
			message = new ProtocolMessage(thrown, statement.sql);
			statement.release(this.connection);
		}

		/* Release any attached resources. */
		if (!statement.retained)
		{
			statement.release(this.connection);
		}

		return message;
	}

	/**
	 * Switches on the type of the statement
	 *
	 * @param  statement The prepared (compiled) statement.
	 *
	 * @return The message that the statement generates on execution.
	 */
	private final ProtocolMessage dispatch(CompiledStatement statement)
		throws SchemaException
	{
		ProtocolMessage message;

		switch (statement.kind)
		{
			case 3:
				message = executeDelete(statement);
				break;

			case 4:
				message = executeUpdate(statement);
				break;

			case 1:
				message = executeDirect(statement);
				break;

			case 9:
				message = executeRaw(statement);
				break;

			case 10:
				message = executeQuery(statement);
				break;

			case 2:
				message = executeStoredProc(statement);
				break;

			case 7:
				message = executeOutputParam(statement);
				break;

			case 5:
				message = executeRetrying(statement);
				break;

			// Any other statement kind raises error 201.
			default:
				throw ErrorFactory.createError(
					201,
					"CompiledStatementExecutor.executeImpl()");
		}

		return message;
	}

	private final ProtocolMessage executeOutputParam(CompiledStatement statement)
		throws SchemaException
	{
		Object param;
		ProtocolMessage result;
		Expression value;

		/* Retrieve the parameter, and evaluate its value. */
		value = statement.paramExpr;
		param = value.evaluate(this.connection);

		// An evaluation that already yields a message is passed through unchanged. Any other value
		// becomes a one-row, one-column result named "@p0".
		if (param instanceof ProtocolMessage)
		{
			result = (ProtocolMessage) param;
		}
        else
		{
			result = ProtocolMessage.create("@p0", value.getType());
			Object[] row = { param };
			result.resultColumns.typeNames[0] = value.getSqlType();
			result.addRow(row);
        }

		return result;
	}

	private final ProtocolMessage executeQuery(CompiledStatement statement)
		throws SchemaException
	{
		AbstractCloudAdapter adapter = this.connection.getAdapterStatement(statement.tableRef.name);

		/* Evaluate the values with their parameter bindings. */
		Expression[] values = statement.valueExprs;
		int count = values.length;

		Object[] objects = new Object[count];
		ColumnMeta[] metaData = statement.columnMetas;

		for (int ix = 0; count > ix; ix++)
		{
			Expression expr = values[ix];
			ColumnMeta column =  metaData[ix];

			// Each value is converted to the type of the column meta at the same position, so
			// columnMetas must be at least as long as valueExprs.
			objects[ix] = expr.evaluate(this.connection, column.getType());
		}

		ColumnSet columns =  adapter.executeStatement(
			statement.adapterStatement,
			metaData,
			objects);

		/* Once we have the result cursor results, copy them into a new result table */
		int width = columns.getColumnCount();
		ProtocolMessage.ResultColumns resultColumns = new ProtocolMessage.ResultColumns(width);

		for (int ix = 0; width > ix; ix++)
		{
			int type = columns.getColumnType(ix);
			String name = columns.getColumnName(ix);

			resultColumns.names[ix] = name;
			resultColumns.labels[ix] = name;
			// Every result column reports the statement's table name.
			resultColumns.tableNames[ix] = statement.tableRef.name;
			resultColumns.sizes[ix] = columns.getDisplaySize(ix);
			resultColumns.types[ix] = type;
			resultColumns.scales[ix] = columns.getScale(ix);
			resultColumns.typeNames[ix] = SqlTypeNames.nameOf(type);
		}

		ProtocolMessage message = new ProtocolMessage(ProtocolMessage.DATA, width);
		message.resultColumns = resultColumns;

		while(columns.next())
		{
			// Each row gets its own array, so the message no longer depends on the column set once
			// it is reset below.
			Object[] rowObjects = new Object[width];

            for (int ix = 0; width > ix; ix++)
			{
				rowObjects[ix] = columns.getObject(ix);
	        }

			message.addRow(rowObjects);
        }

       	// reset the column set
       	columns.reset();

       	return message;
    }

	/**
	 * Collects the rows matched by the statement's scan and passes them to
	 * the target statement.
	 *
	 * @param  statement The statement to be executed.
	 *
	 * @return The message to return the caller.
	 *
	 * @throws SchemaException
	 */
	private final ProtocolMessage executeUpdate(CompiledStatement statement)
		throws SchemaException
	{
		Row row;
		BundleList bundle;
		BaseTableAccess query;
		BaseStatement base;
		int updateCount = 0;

		/* Start a scan of the select-statement. */
		base = statement.statement;
		query = statement.table;
		query.startScan(this.connection, query);

		/* Run through the selected rows and collect them. */
		if (query.hasRows(this.connection))
		{
			/* Retrieve the filtering clause. */
			Expression cond = statement.filter;

			bundle = new BundleList();

			/* Enumerate through the set of source rows for our query. */
			do
			{
				/* Evaluate the predicate for this row of the query. */
				if (cond == null || cond.matches(this.connection))
				{
					/* Process individual delete row. */
					row = query.fetchRow();
					bundle.add(row);
				}
			}
			while (query.hasNext(this.connection));

			// This runs only when the scan produced rows, but the bundle is still empty if none of
			// them matched.
			updateCount = base.deleteRows(this.connection, bundle);
		}

		/* Wrap up the result message to return to the caller. */
		this.result.updateCount = updateCount;

		return this.result;
	}

	/**
	 * Runs the statement's query and passes its rows, converted to the column
	 * types of the target statement, to the target statement within a nested
	 * transaction.
	 *
	 * @param  statement The prepared (compiled) statement.
	 *
	 * @return The update count message, combined with the returned rows when
	 *         execution flags are set.
	 */
	private final ProtocolMessage executeStoredProc(CompiledStatement statement)
		throws SchemaException
	{
		int updateCount = 0;
		boolean commit = false;

		/* Execution flags are rejected outside of auto-commit mode. */
		if (this.connection.executeFlags != 0 && !this.connection.isAutoCommit())
		{
			throw ErrorFactory.createUnsupported(128);
		}

		/* Resolve the target statement and the source query. */
		BaseStatement base = statement.statement;
		Query query = statement.query;

		int[] types = base.getColumnTypes();
		// The whole query result is materialized before any row is converted.
		ProtocolMessage message = query.execute(this.connection, Integer.MAX_VALUE);
		int[] indexes = statement.columnIndexes;
		boolean[] flags = statement.flags;

        int n = indexes.length;
		ParamSet chunk = message.rows;

		/* Now we start the nested transaction. */
		this.connection.beginNestedTransaction();

		try
		{
			/* Convert each of the query rows into a row of the target. */
			while (null != chunk)
			{
	            Object[] row = base.newRow(this.connection, flags);

	            for (int idx = 0; idx < n; idx++)
	            {
					int index = indexes[idx];

					// Query column idx goes to target column indexes[idx], and is converted only
					// when its type differs. For example, indexes {2, 0} put query column 0 in
					// target column 2 and query column 1 in target column 0.
					if (types[index] != message.resultColumns.types[idx])
				    {
						row[index] = ColumnDef.convert(chunk.values[idx], types[index]);
			        }
					else
				    {
				    	row[index] = chunk.values[idx];
			        }
		        }
	            // Each query row is replaced in place by a full target-width row. Both
	            // executeUpdate below and the returned-rows loop read these replaced rows.
	            chunk.values = row;
				chunk = chunk.next;
			}

			updateCount = base.executeUpdate(
				this.connection,
				message,
				statement.context,
				statement.flags);

			commit = true;
		}
		finally
		{
			// The nested transaction is rolled back if a conversion or the update throws, and
			// ended normally only after executeUpdate returns.
			this.connection.endNestedTransaction(!commit);
		}

		this.result.updateCount = updateCount;

		/* If this is a request for an RETURNING clause, then match it. */
		if (this.connection.executeFlags != 0)
		{
			/* Gather up all of the result table columns. */
			int[] ixlist = base.getResultIndexes();

			/* Save the width of the return result table. */
			int width = ixlist.length;

			/* Prepare to return a result table to the caller. */
			ProtocolMessage returned = new ProtocolMessage(ProtocolMessage.DATA, width);

			// Column descriptions are built only when the flag is 2. Any other non-zero flag
			// returns the row data without them.
			if (this.connection.executeFlags == 2)
			{
				ProtocolMessage.ResultColumns result = new ProtocolMessage.ResultColumns(width);

				for (int ix = 0; ix < width; ix++)
				{
			        ColumnDef column = base.getColumn(ixlist[ix]);
			        int columnType = column.getType();

					result.names[ix] = column.info.name;
					result.sizes[ix] = column.getDisplaySize();
					result.types[ix] = columnType;
					result.scales[ix] = column.getScale();
					result.nullability[ix] = base.getNullability(ix);
					result.typeNames[ix] = SqlTypeNames.nameOf(columnType);
					result.schemaNames[ix] = base.getTableMetadata().schemaName;
					result.tableNames[ix] = base.getTableName();
				}

				returned.resultColumns = result;
			}

			/* Now do the actual data. */
            chunk = message.rows;

			while (null != chunk)
			{
				Object[] current = new Object[width];
				Object[] complete = chunk.values;

				for (int ix = 0; width > ix; ix++)
				{
					int src = ixlist[ix];
					current[ix] = complete[src];
				}

				returned.addRow(current);

				chunk = chunk.next;
			}

			// The update count comes first, followed by the returned rows.
			return ProtocolMessage.combine(new ProtocolMessage[] { this.result, returned });
		}

		return this.result;
	}

	/**
	 * Executes the statement once for each parameter row, collects the matching
	 * rows whose keys have not been seen before and inserts them together.
	 *
	 * @param  statement The statement to be executed.
	 * @param  params    List of parameter rows
	 *
	 * @return The messages for each row execution.
	 *
	 * @throws SchemaException
	 */
	final ProtocolMessage[] executeBatch(CompiledStatement statement, ProtocolMessage params)
		throws SchemaException
	{
		int start;
		int end;
		BaseStatement base;
		BaseTableAccess query;

		/* Resolve the target statement and the source scan. */
		base = statement.statement;
		query = statement.table;

		ParamSet rows = params.rows;
		Expression cond = statement.filter;
		// One bundle collects rows for all parameter rows, so the inserts run once, after the
		// whole list has been scanned.
		BundleList bundle = new BundleList();

		int expected = params.rowCount();
		int[] counts = new int[expected];
		int ix = 0;
		ProtocolMessage[] messages = new ProtocolMessage[expected];

		/*
		 * traverse linked list of ParamSets, recording the rows to be inserted
		 * along with the count for each set
		 */
		HashSet existing = new HashSet();
		Object key = null;
		int keyIndex = (base).keyIndexes[0];

		while (rows != null)
		{
			int count = 0;

			/* Bind the values to the parameters from the input ParamSet. */
			for (int pix = 0; statement.parameters.length > pix; pix++)
			{
				statement.parameters[pix].bind(rows.values[pix]);
			}

			/* Bind the statement to the current connection scope. */
			statement.attach(this.connection);

			/* Start a scan of the data for this source table. */
			query.startScan(this.connection, query);

			/* Enumerate through the set of source rows for our query. */
			if (query.hasRows(this.connection))
			{
				do
				{
					/* Evaluate the predicate for this row of the query. */
					if (cond == null || cond.matches(this.connection))
					{
						/* Process individual insert row. */
						Row row = query.fetchRow();
						key = row.values[keyIndex];

						// Only the first key column is checked, and the set spans every parameter
						// row in this call. A row whose key was already collected, by this or an
						// earlier parameter row, is skipped and not counted.
						if (!existing.contains(key))
						{
							existing.add(key);
							bundle.add(row);
							count++;
						}
					}
				}
				while (query.hasNext(this.connection));
			}

			// The counts split the exception array: the inserter is expected to return one entry
			// per bundled row, in bundle order. For example, counts {2, 0, 3} give set 0
			// exceptions 0-1, set 1 none and set 2 exceptions 2-4.
			counts[ix++] = count;

			rows = rows.next;
		}

		/* execute all collected inserts */
		SchemaException[] exceptions = (
			(RowTable) base).insertListReturningErrors(this.connection, bundle);

		/*
		 * for each collected insert, map the collected exceptions to a
		 * ParameterSet
		 */
		start = 0;

		for (int jx = 0; counts.length > jx; jx++)
		{
			end = start + counts[jx];
			ProtocolMessage message = null;

			for (int ex = start; end > ex; ex++)
			{
				// The scan continues after a hit, so the last error in a set's range is the one
				// reported.
				if (exceptions[ex] != null)
				{
					message = ErrorFactory.toMessage(exceptions[ex]);
				}
			}

			if (message == null)
			{
				message = new ProtocolMessage(ProtocolMessage.COUNT);
				message.updateCount = counts[jx];
			}

			messages[jx] = message;
			start = end;
		}

		return messages;
	}

	/**
	 * Passes the parameter rows to the statement's cursor and returns the
	 * resulting spans as a result table.
	 *
	 * @param   stmt       The descriptor used to generate the command.
	 * @param   params     The parameters for the prepared statement.
	 *
	 * @return  One result row for each span.
	 *
	 * @throws  SchemaException  Any exception that should be sent back.
	 */
	final ProtocolMessage describeTables(CompiledStatement stmt, ProtocolMessage params)
		throws SchemaException
	{
		ProtocolMessage result;
		AbstractResultCursor cursor = stmt.cursor;
		AbstractResultCursor.ResultSetDescriptor descriptor = cursor.metadata;

		int rows = params.rowCount();
		// The batch is sized by the parameter row count, and each parameter row is added as it
		// stands.
		RowBatch output = new RowBatch(
			descriptor.type,
			descriptor.entity,
			descriptor.columns,
			descriptor.key,
			descriptor.parent,
			rows);

		ParamSet scan = params.rows;

		while (scan != null)
		{
			output.addPrebuiltRow(scan.values);
			scan = scan.next;
		}

		/* Hand the batch to the cursor. */
		cursor.prepare(output);

		/*
		 * Create the result message that we are about to generate from the columns
		 * that we have received.
		 */
		result = new ProtocolMessage(ProtocolMessage.DATA, 4);

		result.resultColumns.types[0] = 4;
		result.resultColumns.types[1] = 4;
		result.resultColumns.types[2] = 12;
		result.resultColumns.types[3] = 12;

		int results = output.getResultCount();

		for (int id = 0; results > id; id++)
		{
			Span span = output.getResult(id);
			Object[] row = { span.getEnd(), span.getLevel(), span.getTag(), span.getName()};
			result.addRow(row);
		}

		return result;
	}

	/**
	 * Fetches the requested number of spans from the statement's cursor and
	 * returns them as a result table. The cursor is then detached from the
	 * statement.
	 *
	 * @param   stmt    The descriptor used to generate the command.
	 * @param   message The message whose update count gives the number of
	 *                  rows to fetch.
	 *
	 * @return  One result row for each span.
	 *
	 * @throws  SchemaException  Any exception that should be sent back.
	 */
	final ProtocolMessage listIndexes(CompiledStatement stmt, ProtocolMessage message)
		throws SchemaException
	{
		ProtocolMessage result;
		AbstractResultCursor cursor = stmt.cursor;
        // The update count of the given message is used as the number of rows to fetch.
        int rows = message.updateCount;

		ArrayList buffer = new ArrayList();
		cursor.fetchRows(rows, buffer);

		/*
		 * Create the result message that we are about to generate from the columns
		 * that we have received.
		 */
		result = new ProtocolMessage(ProtocolMessage.DATA, 5);

		result.resultColumns.types[0] = 4;
		result.resultColumns.types[1] = 4;
		result.resultColumns.types[2] = 4;
		result.resultColumns.types[3] = 12;
		result.resultColumns.types[4] = 12;

		for (int ix = 0; ix < buffer.size(); ix++)
		{
			Span span = (Span) buffer.get(ix);
			Object[] values = { span.getStart(), span.getEnd(), span.getLevel(), span.getTag(), span.getName()};
			result.addRow(values);
		}

		// The cursor is detached after a single fetch, so another call on this statement would
		// find no cursor.
		stmt.cursor = null;

		return result;
	}

	/**
	 * Builds a row for each parameter row, executes them together as a batch
	 * and returns the returned rows followed by one message for each
	 * parameter row.
	 *
	 * @param  statement The statement to be executed.
	 * @param  params    List of parameter rows
	 *
	 * @return The messages for each row execution.
	 *
	 * @throws SchemaException
	 */
	final ProtocolMessage[] executeParamRows(CompiledStatement statement, ProtocolMessage params)
		throws SchemaException
	{
		RowTable.BatchResult executionResults;
		SchemaException[] errors;
		BaseStatement base;
		ProtocolMessage returnMessage;

		/* Get a reference to the base table. */
		base = statement.statement;

		ParamSet rows = params.rows;

		/* Retrieve the column types so that we can perform any conversions. */
		int[] types = base.getColumnTypes();

		/*
		 * Resolve all the parameters and convert them for position within the
		 * statement.
		 */
		int[] indexes = statement.columnIndexes;
        int width = indexes.length;
        Expression[] values = statement.valueExprs;

        while (null != rows)
		{
            Object[] row = base.newRow(this.connection, statement.flags);

			/*Bind the statement parameters. */
			for (int ix = 0; statement.parameters.length > ix; ix++)
			{
				statement.parameters[ix].bind(rows.values[ix]);
			}

            for (int ix = 0; ix < width; ix++)
			{
				Expression value = values[ix];
				int index = indexes[ix];

				row[index] = value.evaluate(this.connection, types[index]);
		    }

            // The parameter row's values are replaced by the built target row. This means params
            // now carries target-width rows into executeBatch below, and its original values are
            // gone.
            rows.values = row;
			rows = rows.next;
		}

		/*
		 * One slot for the returned rows, followed by one for each parameter
		 * row.
		 */
		int messageCount = params.rowCount();
		// Slot 0 holds the returned rows; slots 1..n hold one message per parameter row, in list
		// order.
		ProtocolMessage[] messageObjList = new ProtocolMessage[messageCount + 1];

		executionResults = ((RowTable) base).executeBatch(
			this.connection,
			params,
			statement.context,
			statement.flags);

		/* Describe the returned rows. */
		returnMessage = executionResults.getRows();

		/* Gather up all of the result table columns. */
		int[] columns = base.getResultIndexes();

		/* Save the width of the return result table. */
		width = columns.length;
		returnMessage.setColumnCount(width);

		ProtocolMessage.ResultColumns result = new ProtocolMessage.ResultColumns(width);

		for (int ix = 0; ix < width; ix++)
		{
			ColumnDef column = base.getColumn(columns[ix]);
			int columnType = column.getType();

			result.names[ix] = column.info.name;
			result.labels[ix] = column.info.name;
			result.sizes[ix] = column.getDisplaySize();
			result.types[ix] = columnType;
			result.scales[ix] = column.getScale();
			result.nullability[ix] = base.getNullability(ix);
			result.typeNames[ix] = SqlTypeNames.nameOf(columnType);
			result.schemaNames[ix] = base.getTableMetadata().schemaName;
			result.tableNames[ix] = base.getTableName();
		}

		returnMessage.resultColumns = result;

		errors = executionResults.getErrors();

		/*
		 * Add the result message and the other messages to the result
		 * message list.
		 */
		messageObjList[0] = returnMessage;

		/* Add the messages for the parameter sets. */
		int idx = 1;

		while (messageObjList.length > idx)
		{
			ProtocolMessage resultMessage;
			// The errors are expected to hold one entry per parameter row, in the same order.
			SchemaException error = errors[idx - 1];

			if (error == null)
			{
				resultMessage = new ProtocolMessage(ProtocolMessage.COUNT);
				resultMessage.updateCount = 1;
			}
			else
			{
				resultMessage = ErrorFactory.toMessage(error);
			}

			messageObjList[idx] = resultMessage;
			idx++;
	    }

		return messageObjList;
	}

	/**
	 * Builds a single row from the statement's values and inserts it.
	 *
	 * @param  statement The prepared statement that we are processing.
	 *
	 * @return The message to generate back to the caller.
	 *
	 * @throws SchemaException
	 */
	private final ProtocolMessage executeDirect(CompiledStatement statement)
		throws SchemaException
	{
		/* Execution flags are rejected outside of auto-commit mode. */
		if (this.connection.executeFlags != 0 && !this.connection.isAutoCommit())
		{
			// Returned rows are supported only in auto-commit mode.
			throw ErrorFactory.createUnsupported(128);
		}

		/* Retrieve the target table ... */
		BaseStatement base = statement.statement;

		/*
		 * Create a single row in accordance with the column settings from the
		 * table into the buffer and then submit it to the table.
		 */
		Object[] row = base.newRow(this.connection, statement.flags);

		/* Resolve the current row to a table insert. */
		int[] indexes = statement.columnIndexes;
        Expression[] valueExprs = statement.valueExprs;

		int[] types = base.getColumnTypes();
		int columns = valueExprs.length;

		for (int idx = 0; columns > idx; idx++)
		{
			Expression expr =  valueExprs[idx];
			int column = indexes[idx];

			// Each value is converted to the type of the target column it fills, not of its
			// position in the value list.
			row[column] = expr.evaluate(this.connection, types[column]);
        }

		/* Do the insert. */
		base.insertRow(this.connection, row, statement.context, statement.flags);

		/* Build the returned rows once the insert has completed. */
		if (this.connection.executeFlags != 0)
		{
			/* Gather up all of the result table columns. */
			int[] ixlist = base.getResultIndexes();

			/* Save the width of the return result table. */
			int width = ixlist.length;

			/* Prepare to return a result table to the caller. */
			ProtocolMessage message = new ProtocolMessage(ProtocolMessage.DATA, width);

			/* Describe the returned columns. */
			if (this.connection.executeFlags == 2)
			{
				ProtocolMessage.ResultColumns result = new ProtocolMessage.ResultColumns(width);

				for (int ix = 0; width > ix; ix++)
				{
					ColumnDef column = base.getColumn(ixlist[ix]);
					int columnType = column.getType();

					result.names[ix] = column.info.name;
					result.labels[ix] = column.info.name;
					result.sizes[ix] = column.getDisplaySize();
					result.types[ix] = columnType;
					result.scales[ix] = column.getScale();
					result.nullability[ix] = base.getNullability(ix);
					result.typeNames[ix] = SqlTypeNames.nameOf(columnType);
					result.schemaNames[ix] = base.getTableMetadata().schemaName;
					result.tableNames[ix] = base.getTableName();
				}

				message.resultColumns = result;
			}

			/* Copy the returned values from the inserted row. */
			Object[] returnRow = new Object[width];

			for (int ix = 0; width > ix; ix++)
			{
			    // The returned values are read from the same array that was passed to insertRow.
			    returnRow[ix] = row[ixlist[ix]];
			}
			message.addRow(returnRow);

			/* Prepare to return the return code back to the caller. */
			ProtocolMessage[] queue = new ProtocolMessage[2];
			// The update count of 1 goes first, followed by the returned row.
			queue[0] = new ProtocolMessage(ProtocolMessage.COUNT);
			queue[0].updateCount = 1;

			queue[1] = message;

			return ProtocolMessage.combine(queue);
		}
		else
		{
			this.result.updateCount = 1;
		}

		return this.result;
	}

	/**
	 * Executes the statement's query. With a target table the rows are
	 * handed to the direct executor for that table; otherwise they are
	 * fetched in windows when the session has a fetch count and the query
	 * is chunked, or all at once.
	 *
	 * @param  statement The executable statement.
	 *
	 * @return The returned message.
	 */
	private final ProtocolMessage executeRetrying(CompiledStatement statement)
		throws SchemaException
	{
		ProtocolMessage message;
		Query query = statement.query;

		if (query.target != null)
		{
			/* Check that the session may be modified. */
			this.connection.checkModifiable();

			/* Does this table already exist? */
			boolean exists = this.connection.environment.schemaRegistry.find(
				this.connection,
				query.target.name,
				query.target.owner.name) != null;

			if (exists)
			{
				// Creating a target whose name already exists under the same owner fails with
				// error 21 before the query runs.
				throw ErrorFactory.createError(21, (Object) query.target.name);
			}

			/* Run the query. */
			message = query.execute(this.connection, Integer.MAX_VALUE);

			/* Hand the rows to the direct executor for the target table. */
			message = this.connection.directExecutor.runDirect(message, query.target, query.rowLimit);

			/* Clear the environment flag. */
			this.connection.getEnvironment().setFlag(false);
		}
		else
		{
			int fetchSize = this.connection.fetchCount;

			// Rows are fetched in windows only when the session has a positive fetch count and the
			// query is chunked. Otherwise all rows are returned at once.
			if (fetchSize > 0 && query.isChunked())
			{
		    	int flags = this.connection.getSessionFlags();
				int rowLimit = query.computeChunk(this.connection, flags);

				/* Fetch the first window of rows. */
				message = query.fetchChunk(this.connection, rowLimit, fetchSize);

				/* Save any session state that the adapter requires to persist. */
				statement.savedState = this.connection.adapter.save();

				/* Retain the statement for further fetches. */
				if (message.getKind() == 1)
				{
					// Only a kind 1 first window keeps the statement for fetch(). In every other
					// case execute() releases it.
					statement.retained = true;
				}
			}
        	else
			{
		    	message = query.execute(this.connection, this.connection.getSessionFlags());

				/*
				 * Indicate that the statement is NOT retained, if it is its
				 * last time.
				 */
				statement.retained = false;
			}
		}

		return message;
	}

	/**
	 * Runs the statement's scan, builds the assigned values for each matching
	 * row and applies them to the target statement in a nested transaction.
	 *
	 * @param  statement The statement that you want to execute.
	 *
	 * @return The result value for the current statement execution.
	 *
	 * @throws SchemaException
	 */
	private final ProtocolMessage executeDelete(CompiledStatement statement)
		throws SchemaException
	{
		Row row;
		BaseTableAccess query;
		BaseStatement base;
		int updateCount = 0;

		/* Start a scan of the select-statement. */
		base =  statement.statement;
		query =  statement.table;
		query.startScan(this.connection, query);

		/* Run through the matching rows. */
		if (query.hasRows(this.connection))
		{
			/* Retrieve the column indices for the value clause. */
			int[] indices = statement.columnIndexes;
			Expression[] values = statement.valueExprs;
			Expression cond = statement.filter;
			int size = values.length;
			SavepointStack stack = new SavepointStack();
			int rowSize = base.getRowWidth();
			int[] types = base.getColumnTypes();

			/* Enumerate through the set of source rows for our query. */
			do
			{
				/* Evaluate the predicate for this row of the query. */
				if (cond == null || cond.matches(this.connection))
				{
					try
					{
						row = query.fetchRow();
						Object[] objects = base.newRowBuffer();
						// The fetched row's values are copied into a fresh buffer, so the
						// assignments below never touch the fetched row. Only the first rowSize
						// values are copied.
						System.arraycopy(
							row.copyValues(),
							0,
							objects,
							0,
							rowSize);

						for (int ix = 0; ix < size; ix++)
						{
							int index = indices[ix];
							Expression value =  values[ix];

							objects[index] = value.evaluate(this.connection, types[index]);
						}

						stack.add(row, objects);
					}
					catch (RowSkipException skipped)
					{
						/* do nothing, skip */
					}
				}
			}
			while (query.hasNext(this.connection));

			// All matching rows are collected before the nested transaction starts. A failure in
			// deleteRows rolls back every row, not just part of them.
			this.connection.beginNestedTransaction();
			boolean commit = false;

			try
			{
				updateCount = base.deleteRows(this.connection, stack, indices);
				commit = true;
			}
			finally
			{
				this.connection.endNestedTransaction(!commit);
			}
		}

		/* Wrap up the result message to return to the caller. */
		this.result.updateCount = updateCount;

		return this.result;
	}

	/**
	 * Executes the statement once for each parameter row. The assigned values
	 * are applied to each matching row; rows with the same key share one
	 * entry, so later parameter rows build on the values of earlier ones. All
	 * entries are then applied together.
	 *
	 * @param  statement The statement to be executed.
	 * @param  params    List of parameter rows
	 *
	 * @return The messages for each parameter row.
	 *
	 * @throws SchemaException
	 */
	final ProtocolMessage[] executeBatchUpdate(CompiledStatement statement, ProtocolMessage params)
		throws SchemaException
	{
		BaseStatement base = statement.statement;
		BaseTableAccess query = statement.table;
		ParamSet rows = params.rows;
		int[] indices = statement.columnIndexes;
		Expression[] values = statement.valueExprs;
		Expression cond = statement.filter;
		int size = values.length;
		SavepointStack stack = new SavepointStack();
		int rowSize = base.getRowWidth();
		int[] types = base.getColumnTypes();
		int expected = params.rowCount();
		ProtocolMessage[] messages = new ProtocolMessage[expected];
		int setIndex = 0;
		int[][] positionsPerSet = new int[expected][];
		IntList positions = new IntList();
		int keyIndex = base.keyIndexes[0];
		HashMap keyPositions = new HashMap();

		while (rows != null)
		{
			/* Bind the values to the parameters from the input ParamSet. */
			for (int pix = 0; statement.parameters.length > pix; pix++)
			{
				statement.parameters[pix].bind(rows.values[pix]);
			}

			/* Bind the statement to the current connection scope. */
			statement.attach(this.connection);

			/* Start a scan of the data for this source table. */
			query.startScan(this.connection, query);

			if (query.hasRows(this.connection))
			{
				do
				{
					/* Evaluate the predicate for this row of the query. */
					if (cond == null || cond.matches(this.connection))
					{
						try
						{
							Row row = query.fetchRow();
							Object key = row.values[keyIndex];
							Object[] objects;
							int position;

							// The first match for a key copies the fetched row into a new buffer.
							// Later matches for the same key, from this or any later parameter
							// row, reuse that buffer, so their assignments overwrite the earlier
							// ones and the key keeps a single stack entry.
							if (!keyPositions.containsKey(key))
							{
								objects = base.newRowBuffer();
								position = stack.size();
								System.arraycopy(row.copyValues(), 0, objects, 0, rowSize);
							}
							else
							{
								position = (Integer) keyPositions.get(key);
								objects = (Object[]) stack.get(position);
							}

							for (int ix = 0; ix < size; ix++)
							{
								int index = indices[ix];
								objects[index] = values[ix].evaluate(this.connection, types[index]);
							}

							/* A new key gets its own entry. */
							if (position == stack.size())
							{
								stack.add(row, objects);
								keyPositions.put(key, position);
							}

							// Every match is recorded, including repeats of a key already on the
							// stack. A parameter row's update count therefore counts its matches,
							// not distinct entries.
							positions.add(position);
						}
						catch (RowSkipException skipped)
						{
							/* do nothing, skip */
						}
					}
				}
				while (query.hasNext(this.connection));
			}

			// The positions are copied out before clear() resets the shared list for the next
			// parameter row.
			positionsPerSet[setIndex] = positions.toArray();
			positions.clear();
			setIndex++;

			rows = rows.next;
		}

		SchemaException[] errors = ((RowTable) base).executeRows(this.connection, stack, indices);

		for (int jx = 0; expected > jx; jx++)
		{
			int[] setPositions = positionsPerSet[jx];
			ProtocolMessage message = null;

			// A null error array means every parameter row gets an update count.
			if (errors != null)
			{
				for (int ex = 0; setPositions.length > ex; ex++)
				{
					SchemaException error = errors[setPositions[ex]];

					if (error != null)
					{
						message = ErrorFactory.toMessage(error);
						break;
					}
				}
			}

			if (message == null)
			{
				message = new ProtocolMessage(ProtocolMessage.COUNT);
				message.updateCount = setPositions.length;
			}

			messages[jx] = message;
		}

		return messages;
	}

	/**
	 * Passes the statement's SQL text to the session for direct execution.
	 *
	 * @param  statement The statement to be executed
	 *
	 * @return The message to be handed back to the caller.
	 *
	 * @throws SchemaException
	 */
	private final ProtocolMessage executeRaw(CompiledStatement statement)
		throws SchemaException
	{
		/* Execute the statement. */
		return this.connection.executeDirect(statement.sql);
	}

	/**
	 * Opens a cursor on the statement's table, keeps it with the statement and
	 * returns the cursor's description and row count.
	 *
	 * @param   stmt    The descriptor used to generate the command.
	 *
	 * @return  A single result row with the description and the row count.
	 *
	 * @throws  SchemaException  Any exception that should be sent back.
	 */
	final ProtocolMessage describeColumns(CompiledStatement stmt)
		throws SchemaException
	{
		ProtocolMessage result;
		this.connection.checkWritable();
		RowTable base = (RowTable) stmt.statement;
		TableMetadata metadata = base.metadata;
		AbstractCloudAdapter adapter = this.connection.getAdapterStatement(metadata);
		AbstractResultCursor cursor = adapter.prepare(stmt.batch);

		/* Open the cursor and keep it with the statement. */
		cursor.open();
		// The open cursor stays with the statement for describeTables and listIndexes.
		stmt.cursor = cursor;

		/*
		 * Create the result message that we are about to generate from the columns
		 * that we have received.
		 */
		result = new ProtocolMessage(ProtocolMessage.DATA, 2);

		result.resultColumns.types[0] = 12;
		result.resultColumns.sizes[0] = 18;
		result.resultColumns.types[1] = 4;

		int columns = cursor.getRowCount();
		Object[] values = new Object[2];
		// The row holds the cursor's description and its row count; the table is released only
		// after both are read.
		values[0] = cursor.describe();
		values[1] = columns;
		result.addRow(values);
		base.release();

		return result;
	}


	/**
	 * A growable list of ints that starts at capacity 8 and doubles when full.
	 */
	static class IntList
	{
		private static final int DEFAULT_CAPACITY = 8;

		private int[] values;
		private int   size;

		public IntList()
		{
			this.values = new int[DEFAULT_CAPACITY];
		}

		public void add(int newValue)
		{
			if (this.values.length == this.size)
			{
				// The capacity doubles when full, so 8 grows to 16, then 32.
				int[] temp = new int[this.values.length * 2];

				System.arraycopy(this.values, 0, temp, 0, this.values.length);

				this.values = temp;
			}

			this.values[this.size++] = newValue;
		}

		public int get(int offset)
		{
			// An offset at or past the size is rejected even when it lies within capacity. A
			// negative offset falls through to the array's own bounds check.
			if (offset >= this.size)
			{
				throw new ArrayIndexOutOfBoundsException(offset);
			}

			return this.values[offset];
		}

		public int[] toArray()
		{
			int[] temp = new int[this.size];

			System.arraycopy(this.values, 0, temp, 0, this.size);

			return temp;
		}

		public void clear()
		{
			// Capacity and old values are kept; toArray() copies only the first size entries.
			this.size = 0;
		}

		public int size()
		{
			return this.size;
		}

	}

}

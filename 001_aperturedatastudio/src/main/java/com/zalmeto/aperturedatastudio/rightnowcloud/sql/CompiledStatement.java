package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.KeyedMetadataMap;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;

/**
 * A compiled SQL statement, kept by id for the sessions that prepared it. {@code type} is what
 * the statement is (1 insert values, 2 insert select, 3 update, 4 delete, 5 select, 6 select
 * into, 7 call, 8 other, 9 raw); {@code kind} is how the executor runs it: the same codes, and
 * 10 for a procedure of the service.
 */
public class CompiledStatement
{
	/** Which columns a batched statement sets; simple when every value is a parameter. */
	public static final class Description
	{
		public final int[] columns;
		private final boolean simple;

		Description(int[] columns, boolean simple)
		{
			this.columns = columns;
			this.simple = simple;
		}

		public boolean isSimple() { return simple; }
	}

	int id;
	/** A statement the parser does not compile is a session command, run as raw SQL. */
	int type = 9;
	int kind = 9;
	String sql;
	String sqlText;
	final SchemaRef schema;
	/** The parameter markers, in order. */
	Expression[] parameters = new Expression[0];
	ParamDescriptor[] paramDescs = new ParamDescriptor[0];
	Description description = new Description(new int[0], false);

	/** SELECT: the query; its items are the projection. */
	Query query;
	Query projection;
	/** INSERT, UPDATE, DELETE: the target table, its scan, filter, columns and values. */
	BaseStatement statement;
	BaseTableAccess table;
	Expression filter;
	int[] columnIndexes = new int[0];
	boolean[] flags = new boolean[0];
	Expression[] valueExprs = new Expression[0];
	KeyedMetadataMap context;
	/** CALL: the procedure, its table, columns and the output parameter. */
	ProcedureMetadata adapterStatement;
	SchemaRef tableRef;
	ColumnMeta[] columnMetas = new ColumnMeta[0];
	Expression paramExpr;
	/** Bulk load: the job description and its open cursor. */
	AbstractResultCursor.ResultSetDescriptor batch;
	AbstractResultCursor cursor;
	/** A SELECT whose rows are fetched in windows keeps its scans open between fetches. */
	boolean retained;
	Object savedState;
	private boolean valid = true;

	CompiledStatement(SchemaRef schema)
	{
		this.schema = schema;
	}

	boolean isValid() { return valid; }

	/** A table the statement uses has changed: it must be compiled again. */
	void invalidate() { valid = false; }

	/** Readies the statement's scans for a run in the session. */
	void attach(CloudSession session) throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException
	{
		// INSERT, UPDATE and DELETE, which have a target table, need a session that is not read-only
		if (statement != null)
			session.checkWritable();
		if (table != null)
			table.reset();
		if (query != null)
			query.reset();
	}

	/** Closes what a run left open. */
	void release(CloudSession session)
	{
		retained = false;
		if (table != null)
			table.closeCursor();
		if (query != null)
			query.close();
	}

	/** The description of the result: its columns, or the update count. */
	ProtocolMessage describe(CloudSession session)
	{
		if (query != null && query.resultColumns != null)
		{
			ProtocolMessage m = new ProtocolMessage(ProtocolMessage.DATA, query.resultColumns.size());
			copyColumns(query.resultColumns, m.resultColumns);
			return m;
		}
		return new ProtocolMessage(ProtocolMessage.COUNT);
	}

	/** The description of the parameters. */
	ProtocolMessage getSummary()
	{
		ProtocolMessage m = new ProtocolMessage(ProtocolMessage.DATA, parameters.length);
		for (int i = 0; i < parameters.length; i++)
		{
			m.resultColumns.types[i] = parameters[i].getType();
			m.resultColumns.typeNames[i] = parameters[i].getSqlType();
			m.resultColumns.names[i] = "@p" + i;
			m.resultColumns.labels[i] = "@p" + i;
			m.resultColumns.nullability[i] = java.sql.ResultSetMetaData.columnNullableUnknown;
		}
		return m;
	}

	private static void copyColumns(ProtocolMessage.ResultColumns from, ProtocolMessage.ResultColumns to)
	{
		int n = Math.min(from.size(), to.size());
		System.arraycopy(from.labels, 0, to.labels, 0, n);
		System.arraycopy(from.names, 0, to.names, 0, n);
		System.arraycopy(from.tableNames, 0, to.tableNames, 0, n);
		System.arraycopy(from.schemaNames, 0, to.schemaNames, 0, n);
		System.arraycopy(from.typeNames, 0, to.typeNames, 0, n);
		System.arraycopy(from.types, 0, to.types, 0, n);
		System.arraycopy(from.sizes, 0, to.sizes, 0, n);
		System.arraycopy(from.scales, 0, to.scales, 0, n);
		System.arraycopy(from.nullability, 0, to.nullability, 0, n);
	}
}

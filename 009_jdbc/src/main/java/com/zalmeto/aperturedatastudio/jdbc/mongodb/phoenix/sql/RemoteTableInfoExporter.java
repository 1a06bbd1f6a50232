/*
 * Fills metadata result tables from driver state. writeTableInfo and writeTableMappings walk the
 * schema entries of kind 3 whose remote handler applies and has a cache definition, writing one
 * row per table or one per referenced mapping. writeProcedureParameters resolves a procedure from
 * PROCEDURE_NAME and PROCEDURE_SCHEM conditions in the current query and writes one row per
 * parameter value. Rows come from newRowBuffer and are stored with insert into the given persist
 * handle.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CacheDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RefreshPolicy;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterDef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ParameterInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.dbinfo.IDArray;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.TableIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

public class RemoteTableInfoExporter extends BaseTable
{

	public RemoteTableInfoExporter(Catalog database, ColumnRef spec)
	{
		super(database, spec, 1);
	}

	public void writeTableInfo(SqlSession session, PersistHandle store)
	{
		TableIterator htit = database.schemaManager.ofKind(3);
		IDArray id = new IDArray();
		while (htit.hasNext())
		{
			BaseTable ti = (BaseTable) htit.next();
			DriverException handler = ti.getRemoteHandler();
			CacheDefinition def = handler.getDefinition();
			if (handler.isApplicable(ti) && def != null)
			{
				id.load(ti);
				Object[] row = newRowBuffer();
				row[0] = database.getCatalog().name;
				row[1] = ti.getSchema().name;
				row[2] = id.getName();
				// A table counts as relational when its definition has referenced mappings, the
				// same map writeTableMappings expands.
				row[3] = def.getReferencedMappings() != null ? "REMOTE RELATIONAL" : "REMOTE TABLE";
				row[4] = def.getEffectiveRefreshInterval();
				row[5] = def.getEffectiveInitialCheck() == 1 ? "FIRSTUSE" : "ONFIRSTCONNECT";
				int persistMode = def.getEffectivePersistMode();
				// Persist modes 1 and 2 get their own labels; any other value is reported as DISK.
				row[6] = persistMode == 1 ? "TEMPORARY" : (persistMode == 2 ? "MEMORY" : "DISK");
				row[7] = def.enabled;
				row[8] = def.getEffectiveCallLimit();
				row[9] = def.getEffectiveRefreshMode();
				row[10] = def.filter;
				RefreshPolicy policy = handler.getRefreshPolicy();
				// Column 11 is set only when a refresh policy exists and its last refresh is
				// nonzero; the value is lastRefresh divided by 1000.
				if ((policy != null) && (policy.lastRefresh != 0))
					row[11] = new TimestampValue(policy.lastRefresh / 1000);
				// A missing policy is reported as state 0, "new"; phases 0 to 4 map to labels and
				// anything else to "unknown".
				int state = policy != null ? policy.phase : 0;
				row[12] = state == 0 ? "new" : (state == 1 ? "initialized" : (state == 2 ? "load aborted" : (state == 3 ? "invalid" : (state == 4 ? "dirty" : "unknown"))));
				insert(session, store, row);
			}
		}
	}

	public void writeTableMappings(SqlSession session, PersistHandle store)
	{
		TableIterator htit = database.schemaManager.ofKind(3);
		IDArray id = new IDArray();
		while (htit.hasNext())
		{
			BaseTable ti = (BaseTable) htit.next();
			DriverException handler = ti.getRemoteHandler();
			CacheDefinition def = handler.getDefinition();
			if (handler.isApplicable(ti) && def != null)
			{
				HashMap refs = def.getReferencedMappings();
				if (refs != null)
				{
					for (Map.Entry me : (Set<Map.Entry>) refs.entrySet())
					{
						TableMeta srcTable = (TableMeta) me.getKey();
						TableRelation refMap = (TableRelation) me.getValue();
						// Each mapping row repeats the owning table's catalog, schema and name
						// beside the source table and relation names.
						id.load(ti);
						Object[] row = newRowBuffer();
						row[0] = database.getCatalog().name;
						row[1] = ti.getSchema().name;
						row[2] = id.getName();
						row[3] = srcTable.getName();
						row[4] = refMap.getName();
						insert(session, store, row);
					}
				}
			}
		}
		// The table is marked finished after all mapping rows are written.
		setFinished(true);
	}

	public void writeProcedureParameters(SqlSession session, PersistHandle store)
	{
		// The procedure is looked up by this table's own name, which is also the table name the
		// conditions are matched against.
		ProcedureTable pt = findProcedure(session, getName().name);
		if (pt != null)
		{
			ParameterInfo pi = pt.getParameterInfo();
			int pcount = pi.getParameterCount();
			for (int pix = 0; pix < pcount; pix++)
			{
				ParameterDef param = pi.getParameter(pix);
				// A parameter with no values adds no row; one with three values adds three rows.
				int size = param.getValueCount();
				for (int vix = 0; vix < size; vix++)
				{
					Object[] row = newRowBuffer();
					row[0] = database.getCatalog().name;
					row[1] = pt.getSchema().name;
					row[2] = pt.getName().name;
					row[3] = param.getName();
					row[4] = param.getValue(vix);
					insert(session, store, row);
				}
			}
		}
		// The table is marked finished even when no procedure was found.
		setFinished(true);
	}

	private ProcedureTable findProcedure(SqlSession session, String name)
	{
		ProcedureTable procTable = null;
		String procName = null;
		String procSchema = null;
		// First source: conditions on the first cache binding of the current statement, used only
		// when that statement is a QueryStatement.
		QueryStatement stmt = session.state.currentStatement instanceof QueryStatement ? (QueryStatement) session.state.currentStatement : null;
		if (stmt != null)
		{
			SqlStatement src = stmt.sqlStatement;
			if (src != null)
			{
				CacheBinding[] froms = src.getCacheBindings();
				if ((froms != null) && (froms.length > 0))
				{
					procName = findProcedureColumn(session, name, "PROCEDURE_NAME", froms[0]);
					procSchema = findProcedureColumn(session, name, "PROCEDURE_SCHEM", froms[0]);
				}
			}
		}

		// Fallback: the session's condition list, used only when no procedure name was found; if
		// that list exists, its result also replaces any schema found above.
		if (procName == null)
		{
			ObjectList connList = session.state.getConditions();
			if (connList != null)
			{
				ArrayList matches = new ArrayList<>();
				for (int cix = 0; cix < connList.size(); cix++)
					((DatabaseConnection) connList.get(cix)).collectColumns(name, "PROCEDURE_NAME", matches);

				procName = findMatchingColumn(session, name, "PROCEDURE_NAME", matches);
				matches.clear();
				for (int cix = 0; cix < connList.size(); cix++)
					((DatabaseConnection) connList.get(cix)).collectColumns(name, "PROCEDURE_SCHEM", matches);

				procSchema = findMatchingColumn(session, name, "PROCEDURE_SCHEM", matches);
			}
		}

		// Without a procedure name there is nothing to look up, so error 9269 is raised with the
		// table name and the missing column.
		if (procName == null)
			throw ErrorFactory.error(9269, new Object[] { name, "PROCEDURE_NAME" });

		if (procSchema == null)
			procSchema = session.defaultSchema.name;

		// The entry is used only if its first member is a ProcedureTable, whose parameter info is
		// loaded through result store entry 0 when not yet loaded; otherwise null is returned.
		CatalogEntry cet = database.schemaManager.lookup(procName, procSchema, 17);
		if (cet != null)
		{
			Member mems[] = ((CatalogItem) cet).getMembers();
			if (mems[0] instanceof ProcedureTable)
			{
				procTable = (ProcedureTable) mems[0];
				ParameterInfo pi = procTable.getParameterInfo();
				if (!pi.isLoaded())
					session.resultStore.getEntry(0).loadReportParameterInfo(pi);
			}
		}

		return procTable;
	}

	private String findProcedureColumn(SqlSession session, String tableColumn, String procColumn, CacheBinding source) throws SqlException
	{
		// Collects the source's conditions for the column pair, then reads the value from them.
		ArrayList matches = new ArrayList<>();
		source.collectColumns(tableColumn, procColumn, matches);
		return findMatchingColumn(session, tableColumn, procColumn, matches);
	}

	private String findMatchingColumn(SqlSession session, String tableColumn, String procColumn, ArrayList<DatabaseConnection> matches)
	{
		for (int mix = 0; mix < matches.size(); mix++)
		{
			DatabaseConnection dc = matches.get(mix);
			DatabaseConnection[] args = dc.getSides();
			int procIx = -1, listIx = -1;
			// A condition qualifies only when one side has type 2 and the other type 1; sides of
			// type 1 and 2 give procIx 1 and listIx 0.
			if ((args[0].getType() == 2) && (args[1].getType() == 1))
			{
				procIx = 0;
				listIx = 1;
			}
			else if ((args[1].getType() == 2) && (args[0].getType() == 1))
			{
				procIx = 1;
				listIx = 0;
			}
			if ((procIx != -1) && (listIx != -1))
			{
				// The type-2 side must refer to the requested column; the other side is evaluated
				// as text, and the first non-null value wins.
				if (args[procIx].matchesTable(tableColumn, procColumn))
				{
					String val = (String) args[listIx].evaluate(session.resultStore.getEntry(0), SqlTypes.TEXT_TYPE);
					if (val != null)
						return val;
				}
			}
		}
		return null;
	}

}

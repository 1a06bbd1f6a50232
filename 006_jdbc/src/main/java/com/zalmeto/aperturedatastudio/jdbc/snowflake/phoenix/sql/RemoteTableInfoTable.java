/*
 * Fills catalog rows that describe cached remote tables and procedure parameter choices.
 * writeTableInfo writes one row for each table whose cache belongs to it and has settings, turning
 * numeric settings and states into labels. writeTableOptions writes one row per referenced table
 * and relationship. writeProcedureParameters looks up a procedure by name, writes one row per
 * allowed value of each parameter, and then marks the table complete. The name comes first from
 * conditions on the connection context's first table, then from the session's conditions; if
 * neither gives one, an error is thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CacheSettings;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.TableCache;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.AbstractParameter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.JoinRelation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Routine;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.dbinfo.TableAlias;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.EntryIterator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteTableInfoTable
				extends ColumnCatalog {
	public RemoteTableInfoTable(Database database, Names.NameSpace path) {
		super(database, path, 1);
	}

	public void writeTableInfo(Session session, PersistHandle writer) {
		EntryIterator it = this.database.identifiers.iterate(3);
		TableAlias cinfo = new TableAlias();
		while (it.hasNext()) {
			ColumnCatalog tblCat = (ColumnCatalog)it.next();
			TableCache cache = tblCat.getCache();
			CacheSettings config = cache.getConfig();
			// Tables whose cache doesn't belong to them, or that have no settings, produce no row.
			if (cache.isForTable(tblCat) && (config != null)) {
				cinfo.setTable(tblCat);
				Object[] row = newRow();
				row[0] = this.database.identifiers.getDefaultSchema().name;
				row[1] = tblCat.getCatalog().name;
				row[2] = cinfo.getName();
				// Having a referencing map is what labels a table relational rather than plain
				// remote.
				row[3] = config.getReferencing() != null ? "REMOTE RELATIONAL" : "REMOTE TABLE";
				row[4] = config.getEffectiveRefreshInterval();
				// Only the value 1 maps to FIRSTUSE; any other value reports ONFIRSTCONNECT, and
				// persist modes other than 1 and 2 report DISK.
				row[5] = config.getEffectiveInitialCheck() == 1 ? "FIRSTUSE" : "ONFIRSTCONNECT";
				String persistMode;
				switch (config.getEffectivePersistMode()) {
				case 1: persistMode = "TEMPORARY"; break;
				case 2: persistMode = "MEMORY"; break;
				default: persistMode = "DISK";
				}
				row[6] = persistMode;
				row[7] = config.enabled;
				row[8] = config.getEffectiveCallLimit();
				row[9] = config.getEffectiveRefreshMode();
				row[10] = config.filter;
				TableCache.CacheState state = cache.getState();
				if (state != null) {
					long refreshTime = state.refreshTime;
					// A refresh time of zero leaves slot 11 as newRow set it; other values are
					// divided by 1000 with integer division, so 1500 becomes 1.
					if (refreshTime != 0L) {
						row[11] = new DateTimeValue(refreshTime / 1000L);
					}
				}
				// A missing state is reported as code 0, "new"; codes above 4 are reported as
				// "unknown".
				int stateCode = state == null ? 0 : state.status;
				String stateDesc;
				switch (stateCode) {
				case 0: stateDesc = "new"; break;
				case 1: stateDesc = "initialized"; break;
				case 2: stateDesc = "load aborted"; break;
				case 3: stateDesc = "invalid"; break;
				case 4: stateDesc = "dirty"; break;
				default: stateDesc = "unknown";
				}
				row[12] = stateDesc;
				writeRow(session, writer, row);
			}
		}
	}

	public void writeTableOptions(Session session, PersistHandle writer) {
		EntryIterator it = this.database.identifiers.iterate(3);
		TableAlias calias = new TableAlias();
		while (it.hasNext()) {
			ColumnCatalog tblCat = (ColumnCatalog)it.next();
			TableCache cache = tblCat.getCache();
			CacheSettings config = cache.getConfig();
			if (cache.isForTable(tblCat) && (config != null)) {
				// Each map entry gives one row: the key supplies the referenced table name and the
				// value the relationship name.
				HashMap referencing = config.getReferencing();
				if (referencing != null) {
					Iterator itr = referencing.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry rcEntr = (Map.Entry)itr.next();
						DbTableMeta rtable = (DbTableMeta)rcEntr.getKey();
						JoinRelation relation = (JoinRelation)rcEntr.getValue();
						calias.setTable(tblCat);
						Object[] row = newRow();
						row[0] = this.database.identifiers.getDefaultSchema().name;
						row[1] = tblCat.getCatalog().name;
						row[2] = calias.getName();
						row[3] = rtable.getName();
						row[4] = relation.getName();
						writeRow(session, writer, row);
					}
				}
			}
		}
		// The table is marked complete even when no rows were written.
		setComplete(true);
	}

	public void writeProcedureParameters(Session session, PersistHandle writer) {
		// The catalog table's own name is passed as the procedure name to resolve; findProcedure
		// throws if no name condition is found, and a null result writes no rows.
		IndexedStatement pst = findProcedure(session, getTable().name);
		if (pst != null) {
			Routine proc = pst.getFunction();
			int pcnt = proc.getParameterCount();
			// Row count is the sum of choice counts over all parameters: parameters with 3 and 0
			// choices give 3 rows.
			for (int i = 0; i < pcnt; i++) {
				AbstractParameter param = proc.getParameter(i);
				int vcnt = param.getChoiceCount();
				for (int vidx = 0; vidx < vcnt; vidx++) {
					Object[] row = newRow();
					row[0] = this.database.identifiers.getDefaultSchema().name;
					row[1] = pst.getCatalog().name;
					row[2] = pst.getTable().name;
					row[3] = param.getName();
					row[4] = param.getChoice(vidx);
					writeRow(session, writer, row);
				}
			}
		}
		setComplete(true);
	}

	private IndexedStatement findProcedure(Session session, String procName) {
		String resolvedProcName = null;
		String resolvedSchemaName = null;
		IndexedStatement procedure = null;

		ConnectionState connState =
		    session.state.current instanceof ConnectionState ? (ConnectionState)session.state.current : null;
		// Only the first table of the connection context is searched, for both the name and the
		// schema.
		if ((connState != null) && (connState.context != null)) {
			SqlContext ctx = connState.context;
			BaseTable[] baseTables = ctx.getTables();
			if ((baseTables != null) && (baseTables.length > 0)) {
				resolvedProcName = findNameByColumn(session, procName, "PROCEDURE_NAME", baseTables[0]);
				resolvedSchemaName = findNameByColumn(session, procName, "PROCEDURE_SCHEM", baseTables[0]);
			}
		}

		// The session conditions are searched only when the context gave no name; the schema
		// result from them then replaces any earlier one.
		if (resolvedProcName == null) {
			ObjectList clauses = session.state.getConditions();
			if (clauses != null) {
				ArrayList list = new ArrayList();
				int cnt = clauses.size();
				for (int i = 0; i < cnt; i++) {
					ExpressionNode cond = (ExpressionNode)clauses.get(i);
					cond.collectConditions(procName, "PROCEDURE_NAME", list);
				}
				resolvedProcName = findNameInList(session, procName, "PROCEDURE_NAME", list);
				// The list is cleared so the schema search only sees conditions gathered for the
				// schema column.
				list.clear();
				for (int i = 0; i < cnt; i++) {
					ExpressionNode cond = (ExpressionNode)clauses.get(i);
					cond.collectConditions(procName, "PROCEDURE_SCHEM", list);
				}
				resolvedSchemaName = findNameInList(session, procName, "PROCEDURE_SCHEM", list);
			}
		}

		if (resolvedProcName != null) {
			// Without a schema condition, the session's current schema is used.
			if (resolvedSchemaName == null) {
				resolvedSchemaName = session.currentSchema.name;
			}
			CatalogObject bst = this.database.identifiers.find(resolvedProcName, resolvedSchemaName, 17);
			if (bst != null) {
				// Only the group's first statement is looked at, and it is used only when it is an
				// IndexedStatement.
				CachedStatement first = ((StatementGroup)bst).getStatements()[0];
				if (first instanceof IndexedStatement) {
					procedure = (IndexedStatement)first;
					Routine proc = procedure.getFunction();
					// A routine with no parameters has its parameter info loaded through the first
					// storage entry before the caller reads its parameters.
					if (!proc.hasParameters()) {
						session.storage.getAt(0).loadReportParameterInfo(proc);
					}
				}
			}
		} else {
			throw ExceptionFactory.createFromCode(9269, new Object[]{procName, "PROCEDURE_NAME"});
		}
		return procedure;
	}

	/**
	 * Gathers the table's conditions on the given column and hands them to findNameInList.
	 */
	private String findNameByColumn(Session session, String procName, String columnName, BaseTable table) throws SqlException {
		ArrayList list = new ArrayList();
		table.collectConditions(procName, columnName, list);
		return findNameInList(session, procName, columnName, list);
	}

	/**
	 * Looks only at two-operand conditions where one side has type 2 and the other type 1, in
	 * either order. The type-2 side must match procName and columnName; the other side is
	 * evaluated as a string. The first non-null value in list order wins, and null means no match.
	 */
	private String findNameInList(Session session, String procName, String columnName, ArrayList<ExpressionNode> list) {
		for (Iterator<ExpressionNode> it = list.iterator(); it.hasNext();) {
			ExpressionNode cond = it.next();
			ExpressionNode[] ops = cond.getOperandArray();
			int iref = -1, ilit = -1;
			if ((ops[0].getType() == 2) && (ops[1].getType() == 1)) {
				iref = 0;
				ilit = 1;
			} else if ((ops[1].getType() == 2) && (ops[0].getType() == 1)) {
				iref = 1;
				ilit = 0;
			}
			if ((iref != -1) && (ilit != -1)) {
				if (ops[iref].matches(procName, columnName)) {
					String val = (String)ops[ilit].evaluate(session.storage.getAt(0), ColumnType.STRING);
					if (val != null) {
						return val;
					}
				}
			}
		}
		return null;
	}
}

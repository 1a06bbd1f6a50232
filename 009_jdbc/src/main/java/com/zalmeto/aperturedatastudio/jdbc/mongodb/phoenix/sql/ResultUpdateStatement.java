package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * Writes a row the client changed, inserted or deleted through an updatable result to the base
 * table of the result's query (after HSQLDB's StatementResultUpdate). The parameter values are
 * the values of the result columns; for an update or a delete they are followed by the position
 * of the row in the result.
 */
public class ResultUpdateStatement extends BaseStatement {

    static final int UPDATE_CURSOR = 81, DELETE_CURSOR = 18, INSERT_CURSOR = 50;

    final SqlSession session;
    private QueryResult result;
    private int actionType;
    private SqlTypes[] types;
    private int[] columnMap;

    ResultUpdateStatement(SqlSession session) {
        this.session = session;
    }

    /** Sets the result, the change and the base table the next execution applies. */
    void configure(QueryResult result, int actionType, BaseTable table, SqlTypes[] types, int[] columnMap) {
        this.result = result;
        this.actionType = actionType;
        this.baseTable = table;
        this.resultSpec = table == null ? null : table.getName();
        this.types = types;
        this.columnMap = columnMap;
    }

    @Override
    public QueryResult execute(SqlSession session) {
        if (baseTable == null || columnMap == null) {
            throw ErrorFactory.error(3601);
        }
        session.checkWritable();
        Object[] args = session.state.getValues();
        Object[] data = baseTable.newRow(session);
        boolean[] written = new boolean[baseTable.getColumnCount()];
        for (int i = 0; i < columnMap.length && i < args.length; i++) {
            if (columnMap[i] >= 0) {
                data[columnMap[i]] = args[i];
                written[columnMap[i]] = true;
            }
        }
        if (actionType == INSERT_CURSOR) {
            if (baseTable instanceof UpdatableTable) {
                ((UpdatableTable) baseTable).applyRow(session, data, null, written);
            } else {
                PersistHandle store = baseTable.getStore(session);
                session.fireAfterEvent(baseTable, store, baseTable.insert(session, store, data), null);
            }
            return QueryResult.UPDATE_ONE;
        }
        Object[] shown = args.length > columnMap.length
                ? result.getNavigator().getRowAt(((Number) args[args.length - 1]).intValue()) : null;
        if (shown == null) {
            throw ErrorFactory.error(3601);
        }
        Object[] old = baseTable.newRow(session);
        for (int i = 0; i < columnMap.length; i++) {
            if (columnMap[i] >= 0) {
                old[columnMap[i]] = shown[i];
            }
        }
        ChangeList changes = new ChangeList();
        changes.add(new Row(baseTable, old), data);
        if (baseTable instanceof UpdatableTable) {
            UpdatableTable table = (UpdatableTable) baseTable;
            if (actionType == DELETE_CURSOR) {
                table.insertRows(session, changes);
            } else {
                int count = 0;
                for (boolean w : written) {
                    count += w ? 1 : 0;
                }
                int[] ids = new int[count];
                for (int i = 0, n = 0; i < written.length; i++) {
                    if (written[i]) {
                        ids[n++] = i;
                    }
                }
                table.updateFromSource(session, changes, null, ids);
            }
            return QueryResult.UPDATE_ONE;
        }
        PersistHandle store = baseTable.getStore(session);
        Row stored = baseTable.indexHelper() == null ? null : firstOf(baseTable.indexHelper().lookup(session, store, old));
        if (stored == null) {
            throw ErrorFactory.error(3601);
        }
        session.fireBeforeEvent(baseTable, store, stored, null);
        store.writeRow(session, stored);
        if (actionType == UPDATE_CURSOR) {
            session.fireAfterEvent(baseTable, store, baseTable.insert(session, store, data), null);
        }
        return QueryResult.UPDATE_ONE;
    }

    private static Row firstOf(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup lookup) {
        return lookup.hasNext() ? lookup.nextRow() : null;
    }
}

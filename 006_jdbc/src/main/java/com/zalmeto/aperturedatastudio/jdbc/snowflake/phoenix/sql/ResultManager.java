package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.PendingNotices;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.LobRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.IdentityValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SequenceValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A session's open results and working data (HSQLDB's SessionData): the results the driver fetches
 * rows of by id, the large objects the session created, the temporary tables of its statements
 * and transactions, and the schema notices its statements collected.
 */
public class ResultManager {

    /** The holdable bit of result set properties (HSQLDB's ResultProperties). */
    static final int HOLDABLE = 1 << 3;
    /** The updatable bit of result set properties. */
    static final int UPDATABLE = 1 << 1;

    private final Database database;
    private final Map<Long, QueryResult> results = new HashMap<Long, QueryResult>();
    private final List<Long> createdLobs = new ArrayList<Long>();
    private long nextResultId = 1;

    public final PendingNotices notices = new PendingNotices();
    public final TxState txState = new TxState();

    public ResultManager(Database database, Session session) {
        this.database = database;
    }

    /**
     * Answers a data result: a network session gets the first fetchSize rows while the whole result
     * stays open under an id; an in-process session gets all rows at once.
     */
    public synchronized QueryResult mergeResult(QueryResult request, QueryResult result, boolean isNetwork) {
        ParameterBatch rows = result.getNavigator();
        int fetchSize = request.getFetchSize();
        result.queryFlags = request.queryFlags & ~UPDATABLE;
        if (!isNetwork || rows == null || fetchSize <= 0 || rows.getSize() <= fetchSize) {
            return result;
        }
        long id = nextResultId++;
        result.setResultId(id);
        results.put(id, result);
        QueryResult head = slice(result, 0, fetchSize);
        head.setResultId(id);
        return head;
    }

    /** Negotiates the properties of a prepared query's results: they are never updatable. */
    public void registerResult(QueryResult request, QueryResult response) {
        response.queryFlags = request.queryFlags & ~UPDATABLE;
    }

    /** Keeps a result loaded on a separate thread, under its sequence, for later fetches. */
    public synchronized void addResult(QueryResult result) {
        long id = result.getSequence() != 0 ? result.getSequence() : nextResultId++;
        result.setResultId(id);
        results.put(id, result);
    }

    public synchronized QueryResult findResult(long id) {
        return results.get(id);
    }

    /** The rows offset to offset + count of an open result, as a data result. */
    public synchronized QueryResult fetchRows(long id, int offset, int count) {
        QueryResult result = results.get(id);
        if (result == null) {
            return QueryResult.failed(SqlErrors.create(3601));
        }
        QueryResult part = slice(result, offset, count <= 0 ? Integer.MAX_VALUE : count);
        part.setResultId(id);
        return part;
    }

    /** The rows of an open result as a navigator of their own; results are read-only. */
    public synchronized ArrayRowCollector openNavigator(long id, int resultType, int updatable) {
        if (updatable != 0) {
            throw SqlErrors.createError(3600, "the result is read-only");
        }
        QueryResult result = results.get(id);
        if (result == null) {
            throw SqlErrors.create(3601);
        }
        return (ArrayRowCollector) slice(result, 0, Integer.MAX_VALUE).getNavigator();
    }

    private static QueryResult slice(QueryResult result, int offset, int count) {
        ParameterBatch rows = result.getNavigator();
        ArrayRowCollector part = new ArrayRowCollector(Math.min(count, Math.max(rows.getSize() - offset, 1)));
        rows.reset();
        int index = 0;
        while (rows.next() && part.getSize() < count) {
            if (index++ >= offset) {
                part.add(rows.getCurrentRow());
            }
        }
        rows.reset();
        part.setStartRow(offset);
        QueryResult slice = QueryResult.newDataResult(part);
        slice.metaData = result.metaData;
        slice.queryFlags = result.queryFlags;
        return slice;
    }

    public synchronized void closeNavigator(long id) {
        QueryResult result = results.remove(id);
        if (result != null && result.getNavigator() != null) {
            result.getNavigator().release();
        }
    }

    /** Closes all open results. */
    public synchronized void clearCursors() {
        for (QueryResult result : results.values()) {
            if (result.getNavigator() != null) {
                result.getNavigator().release();
            }
        }
        results.clear();
    }

    /** Closes the open results that do not outlive the transaction. */
    public synchronized void clearParams() {
        Iterator<QueryResult> it = results.values().iterator();
        while (it.hasNext()) {
            QueryResult result = it.next();
            if ((result.queryFlags & HOLDABLE) == 0) {
                if (result.getNavigator() != null) {
                    result.getNavigator().release();
                }
                it.remove();
            }
        }
    }

    /** Deletes the large objects the session created that no result holds. */
    public synchronized void clearPending() {
        for (Long id : createdLobs) {
            database.lobStore.deleteLob(id.longValue());
        }
        createdLobs.clear();
    }

    /** Records a large object the session created. */
    public synchronized void track(long lobId) {
        createdLobs.add(Long.valueOf(lobId));
    }

    /** The large objects a result returns stay when the session's pending ones are cleared. */
    public synchronized void storeResult(QueryResult result) {
        ParameterBatch rows = result.getNavigator();
        if (rows == null) {
            return;
        }
        rows.reset();
        while (rows.next()) {
            for (Object value : rows.getCurrentRow()) {
                if (value instanceof SequenceValue) {
                    createdLobs.remove(Long.valueOf(((SequenceValue) value).getId()));
                } else if (value instanceof IdentityValue) {
                    createdLobs.remove(Long.valueOf(((IdentityValue) value).getId()));
                }
            }
        }
        rows.reset();
    }

    /** Writes a stream into the large object the request names, from its offset on. */
    public void writeLob(LobRequest request, InputStream stream) {
        try {
            if (request.getKind() == 4) {
                Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
                char[] buffer = new char[8192];
                long offset = request.getOffset();
                for (int n; (n = reader.read(buffer)) > 0; offset += n) {
                    database.lobStore.setChars(request.getId(), offset, buffer, n);
                }
            } else {
                byte[] buffer = new byte[8192];
                long offset = request.getOffset();
                for (int n; (n = stream.read(buffer)) > 0; offset += n) {
                    database.lobStore.setBytes(request.getId(), offset, buffer, n);
                }
            }
        } catch (IOException e) {
            throw SqlErrors.createFromCause(467, e);
        }
    }

    /** Marks the start of a new row of a batch: the row's working tables are emptied. */
    public void beforeRow() {
        txState.begin();
    }

    /**
     * Makes a temporary table part of the session's statement or transaction, and returns the store
     * of its rows, which goes with it.
     */
    public PersistHandle register(Object table, boolean transactional) {
        txState.add(table, transactional);
        return txState.forTable(table);
    }

    public PersistHandle createPersistHandle(Object table, boolean transactional) {
        return register(table, transactional);
    }

    /**
     * The temporary tables of the session (HSQLDB's PersistentStoreCollectionSession): those of
     * the running statement go when the next statement begins, those of the transaction when it
     * ends.
     */
    public static final class TxState {
        private final List<Object> statementTables = new ArrayList<Object>();
        private final List<Object> transactionTables = new ArrayList<Object>();
        private final Map<Object, PersistHandle> stores = new HashMap<Object, PersistHandle>();
        private long failedTxId;

        synchronized void add(Object table, boolean transactional) {
            (transactional ? transactionTables : statementTables).add(table);
        }

        /** The session's store of the table's rows, made on first use. */
        public synchronized PersistHandle forTable(Object table) {
            return stores.computeIfAbsent(table, PersistHandle::new);
        }

        private void drop(List<Object> tables) {
            for (Object table : tables) {
                stores.remove(table);
            }
            tables.clear();
        }

        public synchronized void begin() {
            drop(statementTables);
        }

        /** Records the transaction whose statement failed. */
        public synchronized void setTxId(long txId) {
            failedTxId = txId;
        }

        public synchronized void reset() {
            drop(statementTables);
            drop(transactionTables);
        }

        public synchronized void clearAll() {
            reset();
            stores.clear();
            failedTxId = 0;
        }

        public synchronized void release() {
            clearAll();
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.LinkedMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BlobId;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.ClobId;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The data a session holds between requests (HSQLDB's SessionData): the results whose rows are
 * fetched in blocks, the stores of its tables, its LOBs and the log entries deferred to the end
 * of the transaction.
 */
public class SessionStatements {

    /** A result's rows are sent in blocks when the request asks for a fetch size below their count. */
    private static final int DATAHEAD = 3;
    private static final int DATAROWS = 14;
    private static final int SET_CHARS = 4;
    private static final int BLOCK = 8192;

    final Catalog database;
    final SqlSession session;
    private final Map<Long, QueryResult> results = new HashMap<>();
    private long nextResultId = 1;
    private final Map<TableSchema, PersistHandle> stores = new IdentityHashMap<>();
    private final List<Long> lobs = new ArrayList<>();
    /** The log entries written when the transaction ends, in the order they were made. */
    public LinkedMap deferredEvents = new LinkedMap();
    public final ResultRegistry resultRegistry = new ResultRegistry();
    public final StoreFactory storeFactory = new StoreFactory();
    private long rowsProcessed;

    public SessionStatements(Catalog database, SqlSession session) {
        this.database = database;
        this.session = session;
    }

    /** Starts the processing of the next row of a data change. */
    public void advance() {
        rowsProcessed++;
    }

    public long getRowsProcessed() {
        return rowsProcessed;
    }

    /** A new, empty store of the table for this session, replacing any earlier one. */
    public PersistHandle createStore(QueryTable table, boolean temporary) {
        PersistHandle store = new PersistHandle(table);
        stores.put(table, store);
        return store;
    }

    /** The session's store of the table, made when there is none yet. */
    public PersistHandle getStore(QueryTable table, boolean create) {
        return create ? storeFactory.create(table) : stores.get(table);
    }

    /** Releases every result and every store of the session. */
    public void closeAll() {
        results.clear();
        stores.clear();
        resultRegistry.clearAll();
    }

    /** Releases the results that do not outlive their transaction. */
    public void clearTransactionNavigators() {
        Iterator<Map.Entry<Long, QueryResult>> it = results.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, QueryResult> e = it.next();
            if (!resultRegistry.isHoldable(e.getKey())) {
                it.remove();
                resultRegistry.forget(e.getKey());
            }
        }
    }

    /** Keeps the LOB until the session's transaction ends. */
    public void registerLob(long lobId) {
        lobs.add(lobId);
    }

    /** Releases the LOBs made in the transaction that ended. */
    public void clearLobs() {
        for (long id : lobs) {
            database.lobManager.release(id);
        }
        lobs.clear();
    }

    /** Registers the LOBs that the result's rows hold, so that they live until the transaction ends. */
    public void processResult(QueryResult result) {
        RowNavigator rows = result.getNavigator();
        if (rows == null) {
            return;
        }
        rows.reset();
        while (rows.hasNext()) {
            for (Object value : rows.getNext()) {
                if (value instanceof BlobId) {
                    registerLob(((BlobId) value).getId());
                } else if (value instanceof ClobId) {
                    registerLob(((ClobId) value).getId());
                }
            }
        }
        rows.reset();
    }

    /** Writes what the stream holds into the LOB of the request, from the request's offset. */
    public void receiveLob(LobResult request, InputStream in) {
        long offset = request.getOffset();
        try {
            if (request.getSubType() == SET_CHARS) {
                Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                char[] chars = new char[BLOCK];
                for (int n; (n = reader.read(chars)) > 0; offset += n) {
                    database.lobManager.setChars(request.getLobId(), offset, chars, n);
                }
            } else {
                byte[] bytes = new byte[BLOCK];
                for (int n; (n = in.read(bytes)) > 0; offset += n) {
                    database.lobManager.setBytes(request.getLobId(), offset, bytes, n);
                }
            }
        } catch (IOException e) {
            throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(467, e);
        }
    }

    /** Keeps a result a background fetch put together, for the requests that read its rows. */
    public void addResult(QueryResult result) {
        results.put(result.getResultId(), result);
    }

    /** Keeps a prepared statement's result under the request's id, so later requests find it. */
    public void registerResult(QueryResult request, QueryResult result) {
        long id = result.getResultId();
        results.put(id, result);
        resultRegistry.open(id, session.statementSequence, request.resultProperties);
    }

    /**
     * The result as sent to the client: when the request's fetch size is below its row count, the
     * result is kept and only its first block is sent, with the id that fetches the rest.
     */
    public QueryResult wrapResult(QueryResult request, QueryResult result, boolean dirty) {
        RowNavigator rows = result.getNavigator();
        int fetchSize = request.getFetchSize();
        if (rows == null || fetchSize <= 0 || rows.getSize() <= fetchSize) {
            return result;
        }
        long id = nextResultId++;
        result.setStatementId(id);
        results.put(id, result);
        resultRegistry.open(id, session.statementSequence, request.resultProperties);
        QueryResult head = slice(result, 0, fetchSize, DATAHEAD);
        head.setStatementId(id);
        return head;
    }

    /** The rows of a kept result from offset, at most count of them. */
    public QueryResult fetchRows(long id, int offset, int count) {
        QueryResult source = results.get(id);
        if (source == null) {
            return QueryResult.newErrorResult(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(3601));
        }
        QueryResult rows = slice(source, offset, count, DATAROWS);
        rows.setStatementId(id);
        return rows;
    }

    public RowBuffer getRows(long id, int offset, int count) {
        QueryResult source = results.get(id);
        return source == null ? new RowBuffer() : (RowBuffer) slice(source, offset, count, DATAROWS).getNavigator();
    }

    private static QueryResult slice(QueryResult source, int offset, int count, int mode) {
        RowNavigator rows = source.getNavigator();
        int size = rows.getSize();
        int end = count <= 0 ? size : (int) Math.min((long) offset + count, size);
        RowBuffer buffer = new RowBuffer(Math.max(0, end - offset));
        for (int i = Math.max(0, offset); i < end; i++) {
            buffer.add(rows.getRowAt(i));
        }
        rows.reset();
        QueryResult r = QueryResult.of(buffer);
        r.mode = mode;
        r.descriptor = source.descriptor;
        r.setFetchSize(source.getFetchSize());
        return r;
    }

    public void closeNavigator(long id) {
        results.remove(id);
        resultRegistry.forget(id);
    }

    public QueryResult findResult(long id) {
        return results.get(id);
    }

    /**
     * When the kept results were opened and whether they outlive their transaction (result set
     * holdability, bit 1 of the result properties).
     */
    public final class ResultRegistry {

        private final Map<Long, long[]> opened = new HashMap<>();
        private long statementMark = -1;

        void open(long id, long sequence, Integer properties) {
            boolean holdable = properties != null && (properties & 2) != 0;
            opened.put(id, new long[] {sequence, holdable ? 1 : 0});
        }

        boolean isHoldable(long id) {
            long[] info = opened.get(id);
            return info != null && info[1] == 1;
        }

        void forget(long id) {
            opened.remove(id);
        }

        /** Marks the end of a statement. */
        public void endStatement() {
            statementMark = session.statementSequence;
        }

        /** Closes the results opened at or after the statement sequence (those of a failed statement). */
        public void closeSince(long sequence) {
            Iterator<Map.Entry<Long, long[]>> it = opened.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, long[]> e = it.next();
                if (e.getValue()[0] >= sequence) {
                    results.remove(e.getKey());
                    it.remove();
                }
            }
        }

        /** Closes the results that do not outlive the transaction. */
        public void endTransaction() {
            clearTransactionNavigators();
        }

        /** Forgets every result. */
        public void clearAll() {
            opened.clear();
        }

        /** Releases every result when the session closes. */
        public void release() {
            results.clear();
            opened.clear();
        }

        public long getStatementMark() {
            return statementMark;
        }
    }

    /** Makes the stores of tables a session reads without keeping them (HSQLDB's store collection). */
    public final class StoreFactory {

        public PersistHandle create(TableSchema table) {
            PersistHandle store = stores.get(table);
            if (store == null) {
                store = new PersistHandle(table);
                stores.put(table, store);
            }
            return store;
        }
    }
}

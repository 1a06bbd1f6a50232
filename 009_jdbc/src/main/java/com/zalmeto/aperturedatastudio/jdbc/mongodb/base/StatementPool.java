package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Prepared statements kept for reuse by their SQL text, at most maxSize in all; a statement given
 * back beyond that is closed.
 */
public class StatementPool {
    private final Map<String, Deque<PreparedStatement>> free = new HashMap<>();
    private final int maxSize;
    private int size;

    public StatementPool(int maxSize) {
        this.maxSize = maxSize;
    }

    /** A pooled statement of this SQL, or null. */
    public synchronized PreparedStatement take(String sql) {
        Deque<PreparedStatement> q = free.get(sql);
        if (q == null || q.isEmpty()) return null;
        size--;
        return q.pop();
    }

    /** Keeps the statement for its SQL, or closes it when the pool is full. */
    public synchronized void giveBack(String sql, PreparedStatement statement) throws SQLException {
        if (size >= maxSize) {
            statement.close();
            return;
        }
        free.computeIfAbsent(sql, k -> new ArrayDeque<>()).push(statement);
        size++;
    }

    public synchronized void close() throws SQLException {
        for (Deque<PreparedStatement> q : free.values()) for (PreparedStatement s : q) s.close();
        free.clear();
        size = 0;
    }
}

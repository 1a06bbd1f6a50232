package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.LinkedHashSet;

/**
 * The notices a statement collects for its session to fire once it ends, each held once in the
 * order added.
 */
public class PendingNotices {

    private final LinkedHashSet<Object> notices = new LinkedHashSet<Object>();

    public void add(Object notice) {
        notices.add(notice);
    }

    public boolean isEmpty() {
        return notices.isEmpty();
    }

    public int size() {
        return notices.size();
    }

    public void clear() {
        notices.clear();
    }

    /** The notices, to iterate. */
    public PendingNotices entries() {
        return this;
    }

    public NoticeIterator iterator() {
        return new NoticeIterator(notices.iterator());
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.LobResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The BLOBs and CLOBs of the catalog, held in memory (after HSQLDB's LobManager); each request is
 * answered with a LOB result of the HSQLDB response type.
 */
public class LobStore {

    static final int RESPONSE_GET_BYTES = 21, RESPONSE_SET = 22, RESPONSE_GET_CHARS = 23, RESPONSE_TRUNCATE = 29,
            RESPONSE_GET_LENGTH = 30, RESPONSE_GET_LOB = 31;

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, Lob> lobs = new ConcurrentHashMap<>();

    /** The content of one LOB: bytes for a BLOB, characters for a CLOB. */
    static final class Lob {
        final boolean character;
        byte[] bytes = new byte[0];
        char[] chars = new char[0];

        Lob(boolean character) {
            this.character = character;
        }

        long length() {
            return character ? chars.length : bytes.length;
        }
    }

    public long createBlob(SqlSession session, long length) {
        long id = ids.incrementAndGet();
        lobs.put(id, new Lob(false));
        return id;
    }

    public long createClob(SqlSession session, long length) {
        long id = ids.incrementAndGet();
        lobs.put(id, new Lob(true));
        return id;
    }

    public void release(long id) {
        lobs.remove(id);
    }

    private Lob lob(long id) {
        Lob lob = lobs.get(id);
        if (lob == null) {
            throw ErrorFactory.error(3474);
        }
        return lob;
    }

    public QueryResult getBytes(long id, long offset, int length) {
        Lob lob = lob(id);
        byte[] part;
        synchronized (lob) {
            int from = (int) Math.min(offset, lob.bytes.length);
            part = Arrays.copyOfRange(lob.bytes, from, (int) Math.min(lob.bytes.length, (long) from + length));
        }
        return new LobResult(RESPONSE_GET_BYTES, id, offset, part.length, part, null);
    }

    public QueryResult setBytes(long id, long offset, byte[] bytes, int length) {
        Lob lob = lob(id);
        synchronized (lob) {
            int end = (int) offset + length;
            if (end > lob.bytes.length) {
                lob.bytes = Arrays.copyOf(lob.bytes, end);
            }
            System.arraycopy(bytes, 0, lob.bytes, (int) offset, length);
        }
        return new LobResult(RESPONSE_SET, id, offset, lob.length(), null, null);
    }

    public QueryResult getChars(long id, long offset, int length) {
        Lob lob = lob(id);
        char[] part;
        synchronized (lob) {
            int from = (int) Math.min(offset, lob.chars.length);
            part = Arrays.copyOfRange(lob.chars, from, (int) Math.min(lob.chars.length, (long) from + length));
        }
        return new LobResult(RESPONSE_GET_CHARS, id, offset, part.length, null, part);
    }

    public QueryResult setChars(long id, long offset, char[] chars, int length) {
        Lob lob = lob(id);
        synchronized (lob) {
            int end = (int) offset + length;
            if (end > lob.chars.length) {
                lob.chars = Arrays.copyOf(lob.chars, end);
            }
            System.arraycopy(chars, 0, lob.chars, (int) offset, length);
        }
        return new LobResult(RESPONSE_SET, id, offset, lob.length(), null, null);
    }

    /** Cuts the LOB to the given length. */
    public QueryResult truncate(long id, long length) {
        Lob lob = lob(id);
        synchronized (lob) {
            if (lob.character) {
                lob.chars = Arrays.copyOf(lob.chars, (int) Math.min(length, lob.chars.length));
            } else {
                lob.bytes = Arrays.copyOf(lob.bytes, (int) Math.min(length, lob.bytes.length));
            }
        }
        return new LobResult(RESPONSE_TRUNCATE, id, 0, lob.length(), null, null);
    }

    public QueryResult getLength(long id) {
        return new LobResult(RESPONSE_GET_LENGTH, id, 0, lob(id).length(), null, null);
    }

    /** A new LOB holding the part of the LOB from the offset on, of the given length. */
    public QueryResult getLobPart(long id, long offset, long length) {
        Lob lob = lob(id);
        long newId = ids.incrementAndGet();
        Lob part = new Lob(lob.character);
        synchronized (lob) {
            int from = (int) Math.min(offset, lob.length());
            int to = (int) Math.min(lob.length(), from + length);
            if (lob.character) {
                part.chars = Arrays.copyOfRange(lob.chars, from, to);
            } else {
                part.bytes = Arrays.copyOfRange(lob.bytes, from, to);
            }
        }
        lobs.put(newId, part);
        return new LobResult(RESPONSE_GET_LOB, newId, 0, part.length(), null, null);
    }

    /** Whether the LOB exists, with its length. */
    public QueryResult getLobState(long id) {
        Lob lob = lobs.get(id);
        return new LobResult(RESPONSE_GET_LENGTH, id, 0, lob == null ? -1 : lob.length(), null, null);
    }
}

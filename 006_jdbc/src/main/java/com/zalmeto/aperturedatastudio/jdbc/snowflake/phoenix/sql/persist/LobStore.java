package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Database;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.LobRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The database's large objects (HSQLDB's LobManager), held in memory while the database is open:
 * binary lobs as byte arrays, character lobs as char arrays, each under a new id. The operations
 * answer with LobRequest responses.
 */
public class LobStore {

    private final Map<Long, Object> lobs = new HashMap<Long, Object>();
    private long nextId;
    private boolean open;

    /** A store for the given database; it holds nothing until createSchema and open. */
    public LobStore(Database database) {
    }

    /** Starts an empty store; ids count from 1. */
    public synchronized void createSchema() {
        lobs.clear();
        nextId = 1;
    }

    public synchronized void open() {
        open = true;
    }

    public synchronized void close() {
        open = false;
        lobs.clear();
    }

    /** A new binary lob of the given length, zero-filled; its id. */
    public synchronized long nextSequenceId(Session session, long length) {
        return create(new byte[checkLength(length)]);
    }

    /** A new character lob of the given length, filled with spaces; its id. */
    public synchronized long nextIdentityId(Session session, long length) {
        char[] chars = new char[checkLength(length)];
        Arrays.fill(chars, ' ');
        return create(chars);
    }

    private long create(Object data) {
        if (!open) {
            return 0L;
        }
        long id = nextId++;
        lobs.put(id, data);
        return id;
    }

    private static int checkLength(long length) {
        if (length < 0 || length > Integer.MAX_VALUE - 8) {
            throw SqlErrors.create(3406);
        }
        return (int) length;
    }

    private Object find(long id) {
        Object lob = lobs.get(id);
        if (lob == null) {
            throw SqlErrors.create(3475);
        }
        return lob;
    }

    public synchronized QueryResult getBytes(long id, long offset, int length) {
        byte[] data = (byte[]) find(id);
        int from = (int) Math.min(offset, data.length);
        byte[] part = Arrays.copyOfRange(data, from, (int) Math.min((long) from + length, data.length));
        return new LobRequest(1, id, offset, part.length, part, null);
    }

    public synchronized QueryResult setBytes(long id, long offset, byte[] bytes, int length) {
        byte[] data = (byte[]) find(id);
        long end = offset + length;
        if (end > data.length) {
            data = Arrays.copyOf(data, checkLength(end));
            lobs.put(id, data);
        }
        System.arraycopy(bytes, 0, data, (int) offset, length);
        return new LobRequest(2, id, offset, length, null, null);
    }

    public synchronized QueryResult getChars(long id, long offset, int length) {
        char[] data = (char[]) find(id);
        int from = (int) Math.min(offset, data.length);
        char[] part = Arrays.copyOfRange(data, from, (int) Math.min((long) from + length, data.length));
        return new LobRequest(3, id, offset, part.length, null, part);
    }

    public synchronized QueryResult setChars(long id, long offset, char[] chars, int length) {
        char[] data = (char[]) find(id);
        long end = offset + length;
        if (end > data.length) {
            data = Arrays.copyOf(data, checkLength(end));
            lobs.put(id, data);
        }
        System.arraycopy(chars, 0, data, (int) offset, length);
        return new LobRequest(4, id, offset, length, null, null);
    }

    public synchronized QueryResult truncate(long id, long length) {
        return setLength(id, 0L, length);
    }

    public synchronized QueryResult getLength(long id) {
        Object lob = find(id);
        int length = lob instanceof byte[] ? ((byte[]) lob).length : ((char[]) lob).length;
        return new LobRequest(10, id, 0L, length, null, null);
    }

    /** Cuts or extends the lob to the given length. */
    public synchronized QueryResult setLength(long id, long offset, long length) {
        Object lob = find(id);
        int n = checkLength(length);
        lobs.put(id, lob instanceof byte[] ? Arrays.copyOf((byte[]) lob, n) : Arrays.copyOf((char[]) lob, n));
        return new LobRequest(11, id, offset, length, null, null);
    }

    public synchronized QueryResult deleteLob(long id) {
        lobs.remove(id);
        return new LobRequest(12, id, 0L, 0L, null, null);
    }
}

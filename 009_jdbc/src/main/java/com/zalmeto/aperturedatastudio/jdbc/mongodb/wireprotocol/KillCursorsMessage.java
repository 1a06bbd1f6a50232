/*
 * Collects cursor ids and writes them as one kill request: a zero int, the id count, then each id
 * as a long.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

class KillCursorsMessage extends RequestMessage {
    static String footprint = "$Revision$";

    private long[] ids;
    private int idCount;

    public KillCursorsMessage() {
        opCode = 2007;
        ids = null;
        idCount = 0;
    }

    private static final int ID_GROWTH_STEP = 16;

    /**
     * The array starts with 16 slots and grows by 16 when it is full, so the 17th id is copied
     * into a 32-slot array.
     */
    void addId(long id) {
        if (ids == null) {
            ids = new long[ID_GROWTH_STEP];
        } else if (idCount == ids.length) {
            long[] larger = new long[idCount + ID_GROWTH_STEP];
            System.arraycopy(ids, 0, larger, 0, idCount);
            ids = larger;
        }
        ids[idCount++] = id;
    }

    private static int HEADER_SIZE = 8;

    @Override
    int computeLength() {
        // Three ids give 8 + 24 = 32, which counts the zero int, the count and the ids but not the
        // opCode.
        return HEADER_SIZE + idCount * 8;
    }

    @Override
    public void write(RequestBuffer writer) throws PhoenixException {
        writer.writeInt(opCode);
        writer.writeInt(0);
        writer.writeInt(idCount);
        for (int i = 0; i < idCount; i++) {
            writer.writeLong(ids[i]);
        }
    }
}

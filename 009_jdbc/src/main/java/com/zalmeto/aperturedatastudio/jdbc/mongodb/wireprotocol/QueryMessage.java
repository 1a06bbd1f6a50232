/*
 * Builds a query request made of flags, a zero-terminated collection name, skip and return counts,
 * and optional query and field selector documents. computeLength encodes collectionNameBytes for
 * write, so it must be called first.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

import java.io.UnsupportedEncodingException;

class QueryMessage extends RequestMessage {
    static String footprint = "$Revision$";

    private static final int TAILABLE_CURSOR = 2;
    private static final int SLAVE_OK = 4;
    private static final int NO_CURSOR_TIMEOUT = 16;
    private static final int AWAIT_DATA = 32;
    private static final int EXHAUST = 64;
    private static final int PARTIAL = 128;

    private int numberToSkip;
    private int limit = -1;
    MongoDBSession session;
    BsonDocument query;
    private BsonDocument returnFieldsSelector;

    QueryMessage(MongoDBSession session) {
        this.session = session;
        opCode = 2004;

        // 20 is SLAVE_OK (4) plus NO_CURSOR_TIMEOUT (16).
        flags = 20;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setQuery(BsonDocument query) {
        this.query = query;
    }

    public void setReturnFieldsSelector(BsonDocument selector) {
        returnFieldsSelector = selector;
    }

    public void setFlags(int value) throws PhoenixException {
        // 246 is the sum of all six flag constants, 2 + 4 + 16 + 32 + 64 + 128, so any bit outside
        // them, such as 1, throws with both values in hex.
        if ((value & ~246) == 0) {
            flags = value;
            return;
        }

        throw ExceptionFactory.newException(10204, new Object[] { Integer.toHexString(value), Integer.toHexString(246) });
    }

    int getNativeFetchSize() {
        int fetchSize = session.getNativeFetchSize();
        // A session fetch size of 1 is sent as 2; every other value, including 0, passes through
        // unchanged.
        if (fetchSize == 1) {
            fetchSize = 2;
        }

        return fetchSize;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private static int HEADER_SIZE = 12;

    @Override
    int computeLength() {
        try {
            collectionNameBytes = collectionName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // Counts the flags, skip and return ints and the name terminator, but not the opCode that
        // write puts first.
        length = HEADER_SIZE + collectionNameBytes.length + 1;
        if (null != query) {
            length += query.getLength();
        }
        if (null != returnFieldsSelector) {
            length += returnFieldsSelector.getLength();
        }
        return length;
    }

    @Override
    public void write(RequestBuffer writer) {
        writer.writeInt(opCode);
        writer.writeInt(flags);
        writer.writeBytes(collectionNameBytes, collectionNameBytes.length);
        writer.writeByte((byte) 0);
        writer.writeInt(numberToSkip);
        // A limit of -1 means no limit and sends the fetch size instead. A limit of 0 stays 0, and
        // a positive limit is negated, so a limit of 5 sends -5.
        if (limit != -1) {
            writer.writeInt(limit == 0 ? 0 : -limit);
        } else {
            writer.writeInt(getNativeFetchSize());
        }
        if (null != query) {
            query.writeTo(writer);
        }
        if (null != returnFieldsSelector) {
            returnFieldsSelector.writeTo(writer);
        }
    }
}

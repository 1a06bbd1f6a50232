/*
 * Builds an insert request that holds one BSON document per row of a RowBatch, aimed at the
 * collection named by the batch's table. Construction converts every value through
 * createElementFromField. computeLength then encodes the collection name that write needs, so
 * computeLength must run before write.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

import java.io.UnsupportedEncodingException;

class InsertMessage extends RequestMessage {
    static String footprint = "$Revision$";
    private static final int CONTINUE_ON_ERROR = 1;

    private BsonDocument[] documents;

    public InsertMessage() {
        opCode = 2002;
    }

    InsertMessage(MongoDBSession session, RowBatch batch) throws PhoenixException {
        this();
        buildDocuments(session, batch);
    }

    /**
     * Only the CONTINUE_ON_ERROR bit is accepted. A value of 1 is stored, while 3 gives 3 & ~1 = 2
     * and throws with the hex values "3" and "1".
     */
    public void setFlags(int value) throws PhoenixException {
        if ((value & ~CONTINUE_ON_ERROR) == 0) {
            flags = value;
            return;
        }

        throw ExceptionFactory.newException(10204, new Object[] { Integer.toHexString(value), Integer.toHexString(CONTINUE_ON_ERROR) });
    }

    /**
     * Each document gets one element per column, in column order. Values are matched to columns by
     * index, so every row array must be at least as long as batch.columns.
     */
    private void buildDocuments(MongoDBSession session, RowBatch batch) throws PhoenixException {
        collectionName = ((MongoDBMetaObject)batch.table.getMetaObject()).getQualifiedNativeName();
        ColumnMetadata2[] columns = batch.columns;
        int columnCount = columns.length;
        documents = new BsonDocument[batch.rows.length];
        for (int r = 0; r < batch.rows.length; r++) {
            documents[r] = new BsonDocument();
            Object[] values = batch.rows[r];
            for (int v = 0; v < columnCount; v++) {
                // a null _id is left out so that the server generates one
                if (null != values[v] || !columns[v].getColumn().getName().contentEquals("_id")) {
                    documents[r].addElement(createElementFromField(session,
                        (MongoDBMetaField)columns[v].getColumn(), columns[v].getDataType().getSqlType(), values[v]));
                }
            }
        }
    }

    private static int HEADER_SIZE = 4;

    @Override
    int computeLength() {
        try {
            collectionNameBytes = collectionName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        // The extra byte is the zero terminator after the name. With a 4-byte name and two 20-byte
        // documents, the length is 4 + 4 + 1 + 40 = 49.
        length = HEADER_SIZE + collectionNameBytes.length + 1;
        for (BsonDocument d : documents) {
            length += d.getLength();
        }
        return length;
    }

    @Override
    public void write(RequestBuffer writer) {
        // The opCode and flags written here take 4 bytes more than length counts; the terminated
        // name and the documents follow them.
        writer.writeInt(opCode);
        writer.writeInt(flags);
        writer.writeBytes(collectionNameBytes, collectionNameBytes.length);
        writer.writeByte((byte) 0);
        for (BsonDocument d : documents) {
            d.writeTo(writer);
        }
    }
}

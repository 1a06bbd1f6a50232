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

/**
 * Sends one OP_DELETE per row. For each document, call computeLength and then write: computeLength
 * encodes the collection name and sizes the current document, and write sends that document and
 * moves on to the next.
 */
class DeleteMessage extends RequestMessage
{
    // For cvs identification.
    static String footprint = "$Revision$" ; //$NON-NLS-1$

    /**
     * The only flag bit setFlags accepts.
     */
    private static final int SINGLE_REMOVE_FLAG = 1;

    BsonDocument [] documents;

    private int documentIndex;

    /**
     * Create a default delete message handler.
     */
    DeleteMessage()
    {
        opCode = BsonType.OP_DELETE;
    }

    /**
     * Create a delete message from a row batch.
     *
     * @throws PhoenixException
     */
    DeleteMessage(MongoDBSession sess, RowBatch batch) throws PhoenixException
    {
        this();
        populate(sess, batch);
    }

    /**
     * Set the operation flags.
     *
     * @param flags - flag bit set
     */
    public void setFlags(int flags) throws PhoenixException
    {
        // Any bit other than bit 0 is rejected: 0 and 1 pass, 3 throws.
        if (0 != (flags& ~SINGLE_REMOVE_FLAG))
        {
            throw ExceptionFactory.newException(10204,
                    new Object[] { Integer.toHexString(flags), Integer.toHexString(SINGLE_REMOVE_FLAG) });
        }
        this.flags = flags;
    }

    /**
     * Fill out the delete message instance with to-be-deleted data from a row batch object.
     *
     * @throws PhoenixException
     */
    private void populate(MongoDBSession mongoSession, RowBatch batch) throws PhoenixException
    {
        // The metaobject instance contains the fully qualified collection name.
        // e.g. the "xyz" collection, from the "abc" database is: "abc.xyz"
        collectionName = ((MongoDBMetaObject)batch.table.getMetaObject()).getQualifiedNativeName();

        // Writing starts again from the first row.
        documentIndex = 0;

        ColumnMetadata2 [] columns = batch.columns;
        final int colCount = columns.length;
        documents = new BsonDocument[batch.rows.length];
        // Each row becomes one selector document with an element for every column, so a delete
        // matches on all of the row's column values.
        for (int rowIdx=0; rowIdx < batch.rows.length; rowIdx++)
        {
            documents[rowIdx]= new BsonDocument();
            Object [] row = batch.rows[rowIdx];
            for (int colIdx=0; colIdx < colCount; colIdx++)
            {
                documents[rowIdx].addElement(
                		createElementFromField(
                				mongoSession,
                                (MongoDBMetaField) columns[colIdx].getColumn(),
                                columns[colIdx].getDataType().getSqlType(),
                                row[colIdx]));
            }
        }
    }

    // Leading integer field size.
    private static int headerSize = 4;

    /**
     * Compute the number of bytes needed for this delete message when encoded on the wire.
     *
     * @see com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.RequestMessage#computeLength()
     */
    @Override
    int computeLength()
    {
        // UTF-8 is always available in Java, so the catch is not expected to run.
        try { collectionNameBytes = collectionName.getBytes("UTF-8"); } catch (UnsupportedEncodingException e) { } //$NON-NLS-1$
        // header + string + flags
        length = (headerSize + collectionNameBytes.length + 1 + 4);  // 1 is for trailing zero byte.

        // Now compute data length.
        length += documents[documentIndex].getLength();

        // Example: "abc.xyz" (7 bytes) gives 4+7+1+4 = 16, plus the selector document length.
        return length;
    }

    /**
     * Write this delete-from-table message as a MongoDB request message.
     *
     * @see com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.RequestMessage#write(com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer)
     */
    @Override
    public void write(RequestBuffer buf)
    {
        buf.writeInt(opCode);                     // opcode = OP_DELETE
        buf.writeInt(0);                          // reserved, always zero.

        // Write out the collection name (and the associated trailing zero).
        buf.writeBytes(collectionNameBytes, collectionNameBytes.length);
        buf.writeByte((byte)0);                    // null terminator.

        buf.writeInt(flags);                      // flags bit set.

        // Now write the selector document.
        // Post-increment: the next computeLength/write pair uses the next row.
        documents[documentIndex++].writeTo(buf);  // doclen + doc (all elements).

    }
}

/*
 * Builds legacy OP_UPDATE (opcode 2001) messages from a RowBatch, one message per row. The first
 * keyColumns.length columns form the selector document, and the remaining columns go into a $set
 * update document. For each row computeLength must run before write, because it fills the
 * collection name bytes that write uses. write emits the row at currentIndex and advances it, and
 * a write after the last row throws.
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

class UpdateMessage extends RequestMessage
{
    static String footprint = "$Revision$";
    
    // -----------------------------------------------------------------------
    // Static Fields
    // -----------------------------------------------------------------------

    private static final int        UPSERT_FLAG = 0x1;
    private static final int        MULTI_UPDATE_FLAG = 0x2;
    
    // -----------------------------------------------------------------------
    // Instance Variables
    // -----------------------------------------------------------------------
    BsonDocument       queryDocuments[];
    private BsonDocument       updateDocuments[];
    private int                currentIndex;
    
    public UpdateMessage()
    {
        opCode = 2001;
        flags = 0;
    }
    
    UpdateMessage(MongoDBSession session, RowBatch batch)
        throws PhoenixException
    {
        this();
        
        initDocuments(session, batch);
    }

    /**
     * Only the upsert (0x1) and multi-update (0x2) bits are accepted: 0x3 is stored, while 0x4
     * throws the exception numbered 10204, naming both values in hex.
     */
    public void setFlags(int flags)
        throws PhoenixException
    {
        if (0 == (flags & ~(UPSERT_FLAG | MULTI_UPDATE_FLAG)))
        {
            this.flags = flags;
        }
        else
        {
            throw ExceptionFactory.newException(10204,
                new Object[]{Integer.toHexString(flags),
                Integer.toHexString(UPSERT_FLAG | MULTI_UPDATE_FLAG)});
        }
    }
    
    // -----------------------------------------------------------------------
    // Move Query In From the Session
    // -----------------------------------------------------------------------

    private void initDocuments(MongoDBSession session, RowBatch batch)
        throws PhoenixException
    {
        MongoDBMetaObject                   obj;
        
        BsonCommand         setElement;
        
        ColumnMetadata2 colList[];

        // The target collection is the qualified native name of the table's MongoDBMetaObject.
        obj = (MongoDBMetaObject)batch.table.getMetaObject();
        collectionName = obj.getQualifiedNativeName();
        currentIndex = 0;

        int     nCol;
        int     nKey;
        int     rowIndex;
        
        Object  rowVals[];
        colList = batch.columns;
        nCol = colList.length;
        nKey = batch.keyColumns.length;

        queryDocuments = new BsonDocument[batch.rows.length];
        updateDocuments = new BsonDocument[batch.rows.length];
        
        for (rowIndex = 0; rowIndex < batch.rows.length; rowIndex++)
        {
            int colIndex;
            
            queryDocuments[rowIndex] = new BsonDocument();
            updateDocuments[rowIndex] = new BsonDocument();
            
            setElement = new BsonCommand("$set");
            updateDocuments[rowIndex].addElement(setElement);
            rowVals = batch.rows[rowIndex];
            // Values are taken from the row array by position. For example, columns [_id, name,
            // qty] with one key column give selector {_id: v0} and update {$set: {name: v1, qty:
            // v2}}.
            for (colIndex = 0; colIndex < nKey; colIndex++)
            {
                BsonElement queryElement = createElementFromField(
                    session, 
                    (MongoDBMetaField)colList[colIndex].getColumn(),
                    colList[colIndex].getDataType().getSqlType(),
                    rowVals[colIndex]);
                
                queryDocuments[rowIndex].addElement(queryElement);
            }

            for (colIndex = nKey; colIndex < nCol; colIndex++)
            {
                BsonElement updateElement = createElementFromField(
                    session, 
                    (MongoDBMetaField)colList[colIndex].getColumn(),
                    colList[colIndex].getDataType().getSqlType(),
                    rowVals[colIndex]);
                
                setElement.addElement(updateElement);
            }
        }
    }

    private static int HEADER_LENGTH = 8;

    @Override
    int computeLength()
    {
        // The length counts the 8-byte header, the name with its null terminator, and the selector
        // and update documents of the current row only.
        try {
            collectionNameBytes = collectionName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {}
        
        // We always write out the header and the fully null terminated
        // collection name 

        length = HEADER_LENGTH + collectionNameBytes.length + 1;

        length += queryDocuments[currentIndex].getLength();
        length += updateDocuments[currentIndex].getLength();

        return length;
    }

    @Override
    public void write(RequestBuffer out)
        throws PhoenixException
    {
        // Throws the exception numbered 10207 once every row has been written.
        if (currentIndex >= queryDocuments.length)
        {
            throw ExceptionFactory.newException(10207);
        }

        // Write out the header
        out.writeInt(this.opCode);
        out.writeInt(0);    // RESERVED
        
        // Write the full-name space

        out.writeBytes(collectionNameBytes, collectionNameBytes.length);
        out.writeByte((byte)0); // Null terminator
        
        out.writeInt(flags);

        queryDocuments[currentIndex].writeTo(out);
        updateDocuments[currentIndex].writeTo(out);

        // Advances to the next row and sets length to -1 until computeLength runs again.
        ++currentIndex;
        length = -1;
    }
}

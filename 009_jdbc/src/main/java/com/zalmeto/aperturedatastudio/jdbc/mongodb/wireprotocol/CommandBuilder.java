/*
 * Turns table metadata and row batches into MongoDB write commands, choosing per session between
 * an OP_MSG request (MsgMessage) and a legacy command sent as a query to the database's $cmd
 * namespace (QueryMessage). buildDelete needs only the session and the table, and it produces a
 * command that removes every document in the collection. buildWriteCommand reads the batch given
 * to the constructor or to setBatch, and it emits one insert, delete or update statement per row
 * according to batch.kind. On both paths each field value is converted by
 * RequestMessage.createElementFromField from the column's metadata and SQL type.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;

import java.util.ArrayList;

/**
 * CommandBuilder builds a new commands based on the version of MongoDB we
 * are interacting with.
 */
public class CommandBuilder {
    /**
     * Checked on every build to pick the message format, and passed into each element and message
     * the builder creates.
     */
    MongoDBSession session;
    /**
     * Stays null when the single-argument constructor is used; buildWriteCommand dereferences it,
     * so setBatch must run before that call in this case.
     */
    RowBatch batch;

    public CommandBuilder(MongoDBSession session, RowBatch batch) {
        this.session = session;
        this.batch = batch;
    }

    /**
     * Enough for buildDelete, which never reads the batch.
     */
    public CommandBuilder(MongoDBSession session) {
        this.session = session;
    }

    void setBatch(RowBatch batch) {
        this.batch = batch;
    }

    /**
     * The filter q is empty and limit is 0, so every document matches and all are removed; for
     * example, table orders in store shop gives a delete on orders with the single statement
     * {q:{}, limit:0}.
     */
    RequestMessage buildDelete(TableMeta tableMeta) {
        String databaseName = tableMeta.getCatalog().getStore().getName();
        String collectionName = tableMeta.getMetaObject().getName();
        // On the OP_MSG path the command sits in the body with $db naming the database, and the
        // statements travel as a separate document sequence tagged deletes.
        if (session.useOpMsg()) {
            BsonDocument commandDocument = new BsonDocument();
            ArrayList<BsonDocument> documentSeq = new ArrayList<BsonDocument>();

            commandDocument.add(new BsonStringElement("delete", collectionName));
            commandDocument.add(new BsonStringElement("$db", databaseName));
            String sequenceIdentifier = "deletes";

            BsonDocument deleteCommand = new BsonDocument();
            deleteCommand.add(new BsonCommand("q"));
            deleteCommand.add(new BsonInt32Element("limit", 0));
            documentSeq.add(deleteCommand);

            MsgMessage msgRequest = new MsgMessage(this.session);
            msgRequest.setIdentifier(sequenceIdentifier);
            msgRequest.setBody(commandDocument);
            msgRequest.setDocumentSequence(documentSeq);
            return msgRequest;
        }

        // On the legacy path the statements are embedded as an array in the command itself, and no
        // $db is added because the database is carried by the namespace.
        String command = "delete";
        BsonArray deleteStatements = new BsonArray("deletes");

        BsonCommand deleteStatement = new BsonCommand("r");
        BsonCommand query = new BsonCommand("q");
        deleteStatement.add(query);
        deleteStatement.add(new BsonInt32Element("limit", 0));
        deleteStatements.add(deleteStatement);

        BsonDocument commandDocument = new BsonDocument();
        commandDocument.add(new BsonStringElement(command, collectionName));
        commandDocument.add(deleteStatements);

        QueryMessage queryMsg = new QueryMessage(this.session);
        // Legacy commands are issued as a query against <database>.$cmd, and a limit of 1 asks for
        // the single reply document.
        queryMsg.setCollectionName(databaseName + ".$cmd");
        queryMsg.setLimit(1);
        queryMsg.setQuery(commandDocument);

        return queryMsg;
    }
    /**
     * The database comes from the table's catalog store and the collection from its meta object.
     * Column j of every row matches batch.columns[j], and statements are built in row order, so
     * statement i comes from batch.rows[i].
     */
    RequestMessage buildWriteCommand() {
        String databaseName = batch.table.getCatalog().getStore().getName();
        String collectionName = batch.table.getMetaObject().getName();
        ColumnMetadata2[] columns = batch.columns;
        int cCount = columns.length;
        int rCount = batch.rows.length;

        if (session.useOpMsg()) {
            BsonDocument commandDocument = new BsonDocument();
            String sequenceIdentifier = null;
            ArrayList<BsonDocument> documentSeq = new ArrayList<BsonDocument>();

            // batch.kind selects 1 for insert, 2 for delete and 3 for update; any other value
            // leaves the body empty and the sequence identifier null.
            switch (batch.kind) {
                case 1: { // insert
                    commandDocument.add(new BsonStringElement("insert", collectionName));
                    commandDocument.add(new BsonStringElement("$db", databaseName));
                    sequenceIdentifier = "documents";

                    for (int i = 0; i < rCount; i++) {
                        BsonDocument insertDocument = new BsonDocument();
                        Object[] rData = batch.rows[i];
                        for (int j = 0; j < cCount; j++) {
                            // A column is skipped only when it is named _id and its value is null,
                            // so the server assigns the key; nulls in other columns are still
                            // written, e.g. the row (_id=null, name=null) becomes {name:null}.
                            if (null != rData[j] || !columns[j].getColumn().getName().equals("_id")) {
                                insertDocument.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                            }
                        }
                        documentSeq.add(insertDocument);
                    }
                    break;
                }
                case 2: { // delete
                    commandDocument.add(new BsonStringElement("delete", collectionName));
                    commandDocument.add(new BsonStringElement("$db", databaseName));
                    sequenceIdentifier = "deletes";

                    // As on the legacy path, each row is its own delete statement whose filter
                    // holds all of its columns, null values included.
                    for (int i = 0; i < rCount; i++) {
                        Object[] rData = batch.rows[i];
                        BsonDocument deleteDocument = new BsonDocument();
                        BsonCommand q = new BsonCommand("q");
                        for (int j = 0; j < cCount; j++) {
                            q.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                        }
                        deleteDocument.add(q);
                        // With limit 0, the filter removes every document it matches rather than
                        // only the first.
                        deleteDocument.add(new BsonInt32Element("limit", 0));

                        documentSeq.add(deleteDocument);
                    }
                    break;
                }
                case 3: { // update
                    commandDocument.add(new BsonStringElement("update", collectionName));
                    BsonArray updateStatementsCommand = new BsonArray("updates");
                    commandDocument.add(updateStatementsCommand);
                    commandDocument.add(new BsonStringElement("$db", databaseName));

                    ColumnMetadata2[] columns2 = batch.columns;
                    int cCount2 = columns2.length;

                    // Updates are written inline in the body's updates array, so no document
                    // sequence is sent and sequenceIdentifier stays null.
                    documentSeq = null;
                    // The first keyColCount entries of batch.columns are treated as the key, so
                    // the batch must list its key columns first.
                    int keyColCount = batch.keyColumns.length;

                    for (int i = 0; i < rCount; i++) {
                        Object[] rData = batch.rows[i];
                        // Each array element is keyed by its position as a string: 0, 1 and so on.
                        BsonCommand update = new BsonCommand(Integer.toString(i));
                        BsonCommand q = new BsonCommand("q");
                        BsonCommand u = new BsonCommand("u");
                        BsonCommand set = new BsonCommand("$set");
                        u.add(set);
                        update.add(q);
                        update.add(u);

                        for (int j = 0; j < cCount2; j++) {
                            if (null != rData[j] || !columns2[j].getColumn().getName().equals("_id")) {
                                BsonElement element = RequestMessage.createElementFromField(session, (MongoDBMetaField) columns2[j].getColumn(), columns2[j].getDataType().getSqlType(), rData[j]);
                                // Example: with one key column and the columns (_id, name, qty),
                                // the row (7, a, 3) becomes {q:{_id:7}, u:{$set:{name:a, qty:3}}};
                                // a null _id would be left out of q altogether.
                                if (j < keyColCount) {
                                    q.add(element); // Build the key statement
                                } else {
                                    set.add(element); // Build the data statement
                                }
                            }
                        }
                        updateStatementsCommand.add(update);
                    }
                    break;
                }
                default:
                    break;
            }

            MsgMessage msgRequest = new MsgMessage(this.session);
            msgRequest.setIdentifier(sequenceIdentifier);
            msgRequest.setBody(commandDocument);
            msgRequest.setDocumentSequence(documentSeq);
            return msgRequest;
        }

        // The legacy path builds the same statement shapes, but it wraps each statement in an
        // element named r inside the command's array.
        String command = null;
        BsonArray statements = null;
        switch (batch.kind) {
            case 1: { // insert
                command = "insert";
                statements = new BsonArray("documents");
                for (int i = 0; i < rCount; i++) {
                    Object[] rData = batch.rows[i];
                    BsonCommand r = new BsonCommand("r");
                    for (int j = 0; j < columns.length; j++) {
                        // Same rule as the OP_MSG insert: only a null _id is left out.
                        if (null != rData[j] || !columns[j].getColumn().getName().equals("_id")) {
                            r.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                        }
                    }
                    statements.add(r);
                }
                break;
            }
            case 2: { // delete
                command = "delete";
                statements = new BsonArray("deletes");
                for (int i = 0; i < rCount; i++) {
                    Object[] rData = batch.rows[i];
                    BsonCommand r = new BsonCommand("r");
                    BsonCommand q = new BsonCommand("q");

                    r.add(q);
                    for (int j = 0; j < columns.length; j++) {
                        // All columns go into the filter here as well, with no _id check.
                        q.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                    }
                    r.add(new BsonInt32Element("limit", 0));
                    statements.add(r);
                }
                break;
            }
            case 3: { // update
                command = "update";
                statements = new BsonArray("updates");

                int keyColCount = batch.keyColumns.length;

                for (int i = 0; i < rCount; i++) {
                    Object[] rData = batch.rows[i];
                    BsonCommand r = new BsonCommand("r");
                    BsonCommand q = new BsonCommand("q");
                    BsonCommand u = new BsonCommand("u");
                    BsonCommand set = new BsonCommand("$set");
                    r.add(q);
                    r.add(u);
                    u.add(set);
                    // Unlike the OP_MSG update, no _id check is made: the key columns always go
                    // into q and the remaining values into $set, even when they are null.
                    for (int j = 0; j < keyColCount; j++) {
                        q.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                    }
                    // The upper bound is the row's own length rather than the column count, so
                    // each row must hold exactly one value per column.
                    for (int j = keyColCount; j < rData.length; j++) {
                        set.add(RequestMessage.createElementFromField(session, (MongoDBMetaField) columns[j].getColumn(), columns[j].getDataType().getSqlType(), rData[j]));
                    }
                    statements.add(r);
                }
                break;
            }
            default:
                break;
        }
        BsonDocument commandDocument = new BsonDocument();
        // The first element's name is the command itself, so the server reads insert, delete or
        // update from the element order.
        commandDocument.add(new BsonStringElement(command, collectionName));
        commandDocument.add(statements);

        QueryMessage query = new QueryMessage(this.session);
        query.setCollectionName(databaseName + ".$cmd");
        query.setLimit(1);
        query.setQuery(commandDocument);
        return query;
    }
}

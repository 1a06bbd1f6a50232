package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.BsonDocumentReader;

/**
 * The row state of a MongoDB reader: the document reader over the wire buffer (shared by nested
 * readers), the table read and the fields of its selected columns, and how the row is read
 * (through push-down, and whether array members need their base document).
 */
class MongoDBRow {
    final BsonDocumentReader wireBuffer;
    final MetaObject table;
    final MongoDBMetaField[] metaFields;
    boolean usesPushDown;
    boolean pushDownEnabled;
    boolean needsArrayBase;

    /** A null wireBuffer gives the row a reader of its own. */
    MongoDBRow(MongoDBSession session, NestedSelect query, boolean usesPushDown, BsonDocumentReader wireBuffer) {
        this.wireBuffer = wireBuffer != null ? wireBuffer : new BsonDocumentReader();
        this.usesPushDown = usesPushDown;
        this.table = query.getTableMetadata().getMetaObject();
        this.metaFields = new MongoDBMetaField[query.getColumnCount()];
        for (int i = 0; i < metaFields.length; i++) {
            metaFields[i] = (MongoDBMetaField) query.getColumn(i).getColumn();
        }
    }

    /** The names of the selected fields, separated by commas. */
    void describeRowHeader(StringBuilder b) {
        for (int i = 0; i < metaFields.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(metaFields[i].getName());
        }
    }
}

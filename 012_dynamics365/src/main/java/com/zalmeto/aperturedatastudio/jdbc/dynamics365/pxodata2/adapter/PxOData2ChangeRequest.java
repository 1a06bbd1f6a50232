/*
 * Applies one change set to an OData v2 entity set: it inserts, deletes or updates rows. execute
 * holds the client's lock and walks the rows in chunks of CHUNK_SIZE. It picks the operation from
 * operationType and adds up the rows each call reports as changed. Each single-row method builds a
 * URI, and for insert or update an Entity, then makes one client call. A ProcessingException is
 * recorded as a RowError on the change set and counts 0, so a failed row does not stop the rest.
 * After an insert, key values from the returned entry are written back into the change set's row
 * array.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.client.api.ep.Entity;
import org.apache.olingo.odata2.client.api.ep.EntitySerializerProperties;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ChangeRowsAdapter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class PxOData2ChangeRequest extends ChangeRowsAdapter {
    /**
     * Read once from the session and passed to every create, update and delete call.
     */
    final String contentType;
    /**
     * Used as the serializer service root for entity payloads. URI.create throws
     * IllegalArgumentException if the table's URL is not a valid URI.
     */
    final URI serviceUri;
    /**
     * Rows per request. The chunk methods accept only a count of 1 (or 0, which changes nothing);
     * any larger value makes every chunk throw error 201.
     */
    static final int CHUNK_SIZE = 1;

    public PxOData2ChangeRequest(ODataSession session, ChangeSet changeSet) {
        super(session, changeSet);
        this.contentType = session.getOData2ContentType();
        this.serviceUri = URI.create(this.table.getServiceUrl());
    }

    @Override
    public int execute() {
        int remaining = this.changeSet.rows.length;
        int offset = 0;
        int count = 0;

        // Every row of the change set is sent while holding the client's monitor, so other code
        // that locks the same client cannot run between the rows.
        synchronized (this.client) {
            // Rows are sent one at a time; batch changes are not supported.
            do {
                // With 3 rows, the chunks are (offset 0, 1), (1, 1), (2, 1), and count ends at 3
                // minus failed rows. With 0 rows, the do-while still runs once with chunk 0, which
                // the chunk methods treat as nothing to do, so 0 is returned.
                int chunk = Math.min(remaining, CHUNK_SIZE);
                this.session.logOperationChunk(Level.FINEST, this.changeSet, offset, chunk);
                switch (this.changeSet.operationType) {
                    case 1:
                        count += this.insertChunk(offset, chunk);
                        break;
                    case 2:
                        count += this.deleteChunk(offset, chunk);
                        break;
                    case 3:
                        count += this.updateChunk(offset, chunk);
                        break;
                    // Only types 1 (insert), 2 (delete) and 3 (update) are handled. offset and
                    // remaining still advance after this branch.
                    default:
                        Assertions.check(false, "not expecting operation type");
                }

                offset += chunk;
                remaining -= chunk;
            } while (remaining > 0);

            return count;
        }
    }

    private int insertChunk(int rowIndex, int rowCount) {
        if (rowCount == 1) {
            return this.insertSingleRow(rowIndex);
        } else if (rowCount == 0) {
            return 0;
        } else {
            throw ErrorFactory.create(this.session.errorContext, (Throwable) null, 201, new Object[]{"Batch changes not yet supported"});
        }
    }

    int updateChunk(int rowIndex, int rowCount) {
        if (rowCount == 1) {
            return this.updateSingleRow(rowIndex);
        } else if (rowCount == 0) {
            return 0;
        } else {
            throw ErrorFactory.create(this.session.errorContext, (Throwable) null, 201, new Object[]{"Batch changes not yet supported"});
        }
    }

    int deleteChunk(int rowIndex, int rowCount) {
        if (rowCount == 1) {
            return this.deleteSingleRow(rowIndex);
        } else if (rowCount == 0) {
            return 0;
        } else {
            throw ErrorFactory.create(this.session.errorContext, (Throwable) null, 201, new Object[]{"Batch changes not yet supported"});
        }
    }

    /**
     * Sends to the entity set URI (service URL plus the entity set name) without a key segment.
     * Only ProcessingException is caught; other exceptions leave execute while the client lock is
     * released.
     */
    private int insertSingleRow(int rowIndex) {
        Object unused = null;

        try {
            URIBuilder builder = this.client.newUriBuilder(this.table.getServiceUrl());
            builder.appendEntitySetSegment(this.table.getName());
            URI uri = builder.build();
            Entity entity = this.buildInsertEntity(rowIndex);
            EdmEntitySet entitySet = this.table.getEntitySet(this.session);
            ODataEntry entry = this.client.createEntry(entity, uri, this.contentType, entitySet);
            this.applyEntryToRow(entry, rowIndex);
            return 1;
        } catch (ProcessingException e) {
            // The error is tied to the change set's source and this row index, with SQLSTATE HY000
            // (general error) and vendor code 9500.
            RowError error = new RowError(this.changeSet.getSource(), rowIndex);
            error.setMessage(e.getMessage());
            error.setSqlState("HY000");
            error.setVendorCode(9500);
            this.changeSet.addRowError(error);
            // Logging depends on the CONFIG level, but the row error above is recorded either way.
            if (this.logger.isConfigLoggable()) {
                this.logger.startLogMessage("Error inserting row");
                this.logger.log(Level.CONFIG, "PxOData2ChangeRequest.insertSingleRow", e);
            }

            return 0;
        }
    }

    /**
     * Addresses the entity by its key URI and sends every column of the change set, not only
     * changed ones.
     */
    int updateSingleRow(int rowIndex) {
        Object unused = null;

        try {
            URI uri = this.buildKeyUri(rowIndex);
            Entity entity = this.buildUpdateEntity(rowIndex);
            EdmEntitySet entitySet = this.table.getEntitySet(this.session);
            this.client.updateEntry(entity, uri, this.contentType, entitySet);
            return 1;
        } catch (ProcessingException e) {
            RowError error = new RowError(this.changeSet.getSource(), rowIndex);
            error.setMessage(e.getMessage());
            error.setSqlState("HY000");
            error.setVendorCode(9500);
            this.changeSet.addRowError(error);
            if (this.logger.isConfigLoggable()) {
                this.logger.startLogMessage("Error inserting row");
                this.logger.log(Level.CONFIG, "PxOData2ChangeRequest.updateSingleRow", e);
            }

            return 0;
        }
    }

    /**
     * Needs only the key URI and sends no entity body. Failures are handled the same way as in
     * insert and update.
     */
    int deleteSingleRow(int rowIndex) {
        try {
            URI uri = this.buildKeyUri(rowIndex);
            this.client.deleteEntry(uri, this.contentType);
            return 1;
        } catch (ProcessingException e) {
            RowError error = new RowError(this.changeSet.getSource(), rowIndex);
            error.setMessage(e.getMessage());
            error.setSqlState("HY000");
            error.setVendorCode(9500);
            this.changeSet.addRowError(error);
            if (this.logger.isConfigLoggable()) {
                this.logger.startLogMessage("Error inserting row");
                this.logger.log(Level.CONFIG, "PxOData2ChangeRequest.deleteSingleRow", e);
            }

            return 0;
        }
    }

    /**
     * Null column values are left out of the payload, not sent as null. The change set's columns
     * and each row array are indexed in parallel.
     */
    private Entity buildInsertEntity(int rowIndex) {
        Entity entity = new Entity();
        Object[] row = this.changeSet.rows[rowIndex];
        int columnCount = this.changeSet.columns.length;
        EntitySerializerProperties.EntitySerializerPropertiesBuilder builder = EntitySerializerProperties.serviceRoot(this.serviceUri);

        for (int i = 0; i < columnCount; ++i) {
            PxoDataProperty property = (PxoDataProperty) this.changeSet.columns[i].getProperty();
            Object value = row[i];
            if (value != null) {
                Object converted = property.toJavaValue(value, this.session);
                entity.addProperty(property.getName(), converted);
            }
        }

        builder.isKeyAutoGenerated(this.changeSet.keyColumns[0].getProperty().isAutoGenerated());
        EntitySerializerProperties properties = builder.build();
        entity.setWriteProperties(properties);
        return entity;
    }

    /**
     * Unlike insert, null values are not skipped. Each value goes through toJavaValue and is
     * added. isKeyAutoGenerated is left unset on the builder here.
     */
    private Entity buildUpdateEntity(int rowIndex) {
        Entity entity = new Entity();
        Object[] row = this.changeSet.rows[rowIndex];
        int columnCount = this.changeSet.columns.length;
        EntitySerializerProperties.EntitySerializerPropertiesBuilder builder = EntitySerializerProperties.serviceRoot(this.serviceUri);

        for (int i = 0; i < columnCount; ++i) {
            PxoDataProperty property = (PxoDataProperty) this.changeSet.columns[i].getProperty();
            Object value = row[i];
            value = property.toJavaValue(value, this.session);
            entity.addProperty(property.getName(), value);
        }

        EntitySerializerProperties properties = builder.build();
        entity.setWriteProperties(properties);
        return entity;
    }

    /**
     * keys, keyColumns and keyColumnIndexes are read in parallel by key position. A key name
     * missing from the returned entry yields null, which is still passed to the converter and
     * stored in the row.
     */
    private void applyEntryToRow(ODataEntry entry, int rowIndex) {
        Map values = entry.getProperties();

        for (int i = 0; i < this.changeSet.keys.length; ++i) {
            PxoDataProperty property = (PxoDataProperty) this.changeSet.keyColumns[i].getProperty();
            int columnIndex = this.keyColumnIndexes[i];
            AbstractValueAccessor converter = property.getConverter();
            Object value = values.get(property.getName());
            this.changeSet.rows[rowIndex][columnIndex] = converter.convert(value, (Object) property, (Object) this.session);
        }

    }

    /**
     * With one key, the raw converted value forms the key segment. With several, a map from
     * property name to value is used; for keys A=1 and B=2 this gives {A:1, B:2}. HashMap order is
     * unspecified.
     */
    private URI buildKeyUri(int rowIndex) {
        URIBuilder builder = this.client.newUriBuilder(this.table.getServiceUrl());
        builder.appendEntitySetSegment(this.table.getName());
        if (this.changeSet.keys.length == 1) {
            Object key = this.getKeyValue(rowIndex, 0);
            builder.appendKeySegment(key);
        } else {
            Map keys = new HashMap();

            for (int i = 0; i < this.changeSet.keys.length; ++i) {
                Object key = this.getKeyValue(rowIndex, i);
                keys.put(this.changeSet.keyColumns[i].getProperty().getName(), key);
            }

            builder.appendKeySegment(keys);
        }

        return builder.build();
    }

    /**
     * keyColumnIndexes maps key position to column position in the row. The value is converted
     * with toJsonValue before it goes into the URI.
     */
    private Object getKeyValue(int rowIndex, int keyIndex) {
        PxoDataProperty property = (PxoDataProperty) this.changeSet.keyColumns[keyIndex].getProperty();
        int columnIndex = this.keyColumnIndexes[keyIndex];
        return property.getConverter().toJsonValue(this.changeSet.rows[rowIndex][columnIndex], property, this.session);
    }
}

/*
 * Applies a change request's rows to an OData v4 service through the Apache Olingo client, as
 * inserts, deletes or PATCH updates. changeRows walks the rows in chunks of the session's batch
 * size: a chunk of one row goes out as a single request, and a larger chunk goes out as one OData
 * batch whose response items are matched back to rows by position. After an insert, the key the
 * server assigned is written back into that row of changeRequest.rows, and later key-based URIs
 * read their keys from the same array. A client error on one row becomes a RowError on the change
 * request and the row counts as not affected, while other errors propagate. Insert and update
 * requests are sent once more when the root cause of a failure is a SocketException.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata4.adapter;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.batch.BatchManager;
import org.apache.olingo.client.api.communication.request.batch.ODataBatchResponseItem;
import org.apache.olingo.client.api.communication.request.cud.ODataDeleteRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityCreateRequest;
import org.apache.olingo.client.api.communication.request.cud.ODataEntityUpdateRequest;
import org.apache.olingo.client.api.communication.request.cud.UpdateType;
import org.apache.olingo.client.api.communication.response.ODataBatchResponse;
import org.apache.olingo.client.api.communication.response.ODataDeleteResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityCreateResponse;
import org.apache.olingo.client.api.communication.response.ODataEntityUpdateResponse;
import org.apache.olingo.client.api.communication.response.ODataResponse;
import org.apache.olingo.client.api.domain.ClientComplexValue;
import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientObjectFactory;
import org.apache.olingo.client.api.domain.ClientPrimitiveValue;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.DataAccessException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.AbstractChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ValueConverter;

import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class PxOData4ChangeRequest extends AbstractChangeRequest {
    /**
     * Text that server errors carry when the target entity is missing; handleUpdateDeleteException
     * checks for the same literal to choose error code 9564.
     */
    protected static final String noResourcesMessage = "No resources were found";
    /**
     * HTTP status that processBatchUpdateResponse counts as a successful batched PATCH (204); it
     * is protected and non-final, so a subclass may set another value.
     */
    protected int updateSuccessStatus = HttpStatusCode.NO_CONTENT.getStatusCode();
    /**
     * HTTP status counted as a successful batched delete, used the same way as
     * updateSuccessStatus.
     */
    protected int deleteSuccessStatus = HttpStatusCode.NO_CONTENT.getStatusCode();
    boolean retryAllowed = true;

    public PxOData4ChangeRequest(ConnectionContext connectionContext, TraceLogger traceLogger) {
        super(connectionContext, traceLogger);
    }


    /**
     * Returns the number of rows the server reported as changed; failed rows are recorded as
     * RowErrors and are not counted. Example: 25 rows with a chunk size of 10 give chunks (start
     * 0, size 10), (10, 10) and (20, 5), and the loop stops when remainingRows reaches 0.
     */
    @Override
    public int changeRows() {
        int totalRows = this.changeRequest.rows.length;
        int startIndex = 0;
        int totalAffected = 0;
        int batchSize = this.session.getBatchUpdateChunkSize();

        // Holding the client's monitor keeps all chunks of this request from interleaving with
        // other code that synchronizes on the same client.
        synchronized(this.client) {
            for(int remainingRows = totalRows; remainingRows > 0; startIndex += batchSize) {
                int currentBatchSize = Math.min(remainingRows, batchSize);
                this.session.logOperationChunk(Level.FINEST, this.changeRequest, startIndex, currentBatchSize);
                switch (this.changeRequest.operationType) {
                    case 1: // insert
                        totalAffected += this.insertRowsChunk(startIndex, currentBatchSize);
                        break;
                    case 2: // delete
                        totalAffected += this.deleteRowsChunk(startIndex, currentBatchSize);
                        break;
                    case 3: // update
                        totalAffected += this.updateRowsChunk(startIndex, currentBatchSize);
                        break;
                    default:
                        // Any operation type other than 1, 2 or 3 fails this assertion instead of
                        // silently changing nothing.
                        Assertions.check(false, "not expecting operation type");
                }

                remainingRows -= currentBatchSize;
            }

            return totalAffected;
        }
    }

    /**
     * A one-row chunk goes through insertSingleRow. A larger chunk is sent as one batch, and each
     * response item i is taken to belong to row currentIndex + i, so the server must answer in the
     * order the creates were added.
     */
    private int insertRowsChunk(int currentIndex, int chunkSize) {
        if (chunkSize == 1) {
            return this.insertSingleRow(currentIndex);
        } else {
            int totalInsertedRecords = 0;
            ODataBatchResponse res = null;

            try {
                res = this.updateOrInsertRowChunkWithRetry(currentIndex, chunkSize, false);
                Iterator<ODataBatchResponseItem> iter = res.getBody();

                // i advances for every item, including items with no response, so later items
                // still line up with their rows.
                for(int i = 0; iter.hasNext(); ++i) {
                    ODataBatchResponseItem item = iter.next();
                    if (item.hasNext()) {
                        ODataResponse itemResponse = item.next();
                        String uriString = null;
                        int statusCode = itemResponse.getStatusCode();
                        // A 204 has no body; the new key is parsed from the entity URL in the
                        // Location header, and only the first header value is used.
                        if (statusCode == HttpStatusCode.NO_CONTENT.getStatusCode()) {
                            Collection<String> collection = itemResponse.getHeader("Location");
                            String[] array = collection.toArray(new String[collection.size()]);
                            uriString = array[0];

                            URI uri;
                            try {
                                uri = new URI(uriString);
                            } catch (URISyntaxException e) {
                                throw ErrorFactory.createException(this.logger, e, 9503);
                            }

                            this.updatePrimaryKeyInChangeRequest(uri, currentIndex + i);
                            ++totalInsertedRecords;
                        } else if (statusCode == HttpStatusCode.CREATED.getStatusCode()) {
                            ODataEntityCreateResponse<ClientEntity> createResponse = (ODataEntityCreateResponse)itemResponse;
                            ClientEntity createdEntity = createResponse.getBody();
                            this.updatePrimaryKeyInChangeRequest(createdEntity, currentIndex + i);
                            ++totalInsertedRecords;
                        } else {
                            // Any other status marks only this row as failed with code 9500 and
                            // the status in the message; the rest of the batch is still processed.
                            RowError re = new RowError(this.changeRequest.getErrorContext(), currentIndex + i);
                            re.setMessage(ErrorFactory.formatMessage(9500, statusCode));
                            re.setSqlState("HY000");
                            re.setErrorCode(9500);
                            this.changeRequest.addRowError(re);
                        }
                    }
                }
            } finally {
                // The batch response is closed even when reading an item throws, so the connection
                // it holds is released.
                if (res != null) {
                    res.close();
                }

            }

            return totalInsertedRecords;
        }
    }

    /**
     * Updates a chunk of rows by key. One row takes the single-request path, which turns a client
     * error into a RowError, while larger chunks count items whose status equals
     * updateSuccessStatus.
     */
    int updateRowsChunk(int currentIndex, int chunkSize) {
        if (chunkSize == 1) {
            return this.updateSingleRow(currentIndex);
        } else {
            int totalInsertedRecords = 0;
            ODataBatchResponse res = null;

            try {
                res = this.updateOrInsertRowChunkWithRetry(currentIndex, chunkSize, true);
                totalInsertedRecords = this.processBatchUpdateResponse(res, currentIndex, this.updateSuccessStatus);
            } finally {
                if (res != null) {
                    res.close();
                }

            }

            return totalInsertedRecords;
        }
    }

    /**
     * Builds and executes one batch of creates or PATCH updates for rows currentIndex to
     * currentIndex + chunkSize - 1. On failure the root cause is found by walking the cause chain;
     * when none is returned, the exception itself is used.
     */
    protected ODataBatchResponse updateOrInsertRowChunkWithRetry(int currentIndex, int chunkSize, boolean update) {
        int numRetries = 0;

        while(true) {
            try {
                // The batch and all of its parts are built again on each pass, so a retry after a
                // socket error sends a complete new payload instead of reusing the one already
                // sent.
                BatchManager batchPayloadManager = this.client.getBatchRequest(this.table.getServiceUrl()).payloadManager();

                for(int j = 0; j < chunkSize; ++j) {
                    batchPayloadManager.addRequest(update ? this.buildUpdateEntityRequest(j + currentIndex) : this.buildCreateEntityRequest(j + currentIndex));
                }

                return this.client.executeBatch(batchPayloadManager);
            } catch (Exception e) {
                Throwable rootCause = ExceptionUtils.getRootCause(e);
                if (rootCause == null) {
                    rootCause = e;
                }

                // a socket error is retried once with a freshly built batch
                if (numRetries <= 0 && SocketException.class.isAssignableFrom(rootCause.getClass())) {
                    ++numRetries;
                    continue;
                }

                throw e;
            }
        }
    }

    /**
     * Deletes are batched the same way as updates, but a batched delete is sent only once, with no
     * socket retry.
     */
    private int deleteRowsChunk(int currentIndex, int chunkSize) {
        if (chunkSize == 1) {
            return this.deleteSingleRow(currentIndex);
        } else {
            int totalDeletedRecords = 0;
            ODataBatchResponse res = null;

            try {
                BatchManager batchPayloadManager = this.client.getBatchRequest(this.table.getServiceUrl()).payloadManager();

                for(int j = 0; j < chunkSize; ++j) {
                    batchPayloadManager.addRequest(this.buildDeleteEntityRequest(j + currentIndex));
                }

                res = this.client.executeBatch(batchPayloadManager);
                totalDeletedRecords = this.processBatchUpdateResponse(res, currentIndex, this.deleteSuccessStatus);
            } finally {
                if (res != null) {
                    res.close();
                }

            }

            return totalDeletedRecords;
        }
    }

    /**
     * Returns 1 when the row was created and its key written back. It returns 0 when the server
     * rejected it with a client error, which is recorded as a RowError; any other
     * DataAccessException propagates.
     */
    private int insertSingleRow(int currentIndex) {
        ODataEntityCreateResponse<ClientEntity> res = null;

        int insertedCount;
        try {
            res = this.executeCreateEntityRequestWithRetry(currentIndex);
            ClientEntity ce;
            // A 204 answer takes the key from the Location header; any other successful answer is
            // read as a body that holds the created entity.
            if (res.getStatusCode() == HttpStatusCode.NO_CONTENT.getStatusCode()) {
                String uriString = null;
                Collection<String> collection = res.getHeader("Location");
                String[] array = collection.toArray(new String[collection.size()]);
                uriString = array[0];

                URI uri;
                try {
                    uri = new URI(uriString);
                } catch (URISyntaxException e) {
                    throw ErrorFactory.createException(this.logger, e, 9503);
                }

                this.updatePrimaryKeyInChangeRequest(uri, currentIndex);
            } else {
                ce = res.getBody();
                this.updatePrimaryKeyInChangeRequest(ce, currentIndex);
            }

            insertedCount = 1;
            return insertedCount;
        } catch (DataAccessException dataAccessError) {
            // Only a -9500 error that wraps an ODataClientErrorException is treated as a rejection
            // of this one row.
            ODataClientErrorException clientError = this.extractODataClientException(dataAccessError);
            if (clientError != null) {
                RowError re = new RowError(this.changeRequest.getErrorContext(), currentIndex);
                re.setMessage(clientError.getMessage());
                re.setSqlState("HY000");
                re.setErrorCode(9500);
                this.changeRequest.addRowError(re);
                // The log call is guarded so the message is only built when CONFIG logging is on.
                if (this.logger.isConfigLoggable()) {
                    this.logger.startLogMessage("Error inserting row");
                    this.logger.log(Level.CONFIG, "PxOData4ChangeRequest.insertSingleRow", clientError);
                }

                insertedCount = 0;
                return insertedCount;
            }

            throw dataAccessError;
        } finally {
            if (res != null) {
                res.close();
            }

        }
    }

    /**
     * Sends one create request. If the root cause is a SocketException, a fresh request is built
     * and sent once more, and a failure of that second attempt propagates to the caller.
     */
    protected ODataEntityCreateResponse<ClientEntity> executeCreateEntityRequestWithRetry(int currentIndex) {
        try {
            return this.client.execute(this.buildCreateEntityRequest(currentIndex), this.session);
        } catch (Exception e) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause == null) {
                rootCause = e;
            }

            if (SocketException.class.isAssignableFrom(rootCause.getClass())) {
                return this.client.execute(this.buildCreateEntityRequest(currentIndex), this.session);
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns 1 on success and 0 when the server rejected the row with a client error, which
     * handleUpdateDeleteException records; other failures propagate.
     */
    protected int updateSingleRow(int rowIndex) {
        ODataEntityUpdateResponse<ClientEntity> res = null;

        try {
            res = this.executeUpdateEntityRequestWithRetry(rowIndex);
            return 1;
        } catch (DataAccessException dataAccessError) {
            ODataClientErrorException clientError = this.extractODataClientException(dataAccessError);
            if (clientError == null) {
                throw dataAccessError;
            } else {
                this.handleUpdateDeleteException(clientError, rowIndex, "PxOData4ChangeRequest.updateSingleRow", "Error updating row");
                return 0;
            }
        } finally {
            if (res != null) {
                res.close();
            }

        }
    }

    /**
     * Returns the Olingo client error wrapped in error when its native code is -9500, and null
     * otherwise, so callers can tell a per-row rejection apart from a failure that must abort.
     */
    private ODataClientErrorException extractODataClientException(DataAccessException error) {
        if (error.getNativeCode() == -9500 && error.getCause() != null && error.getCause() instanceof ODataClientErrorException) {
            return (ODataClientErrorException)error.getCause();
        } else {
            return null;
        }
    }

    /**
     * Same single retry on a SocketException root cause as for creates, and it also logs the root
     * message at CONFIG before the second attempt.
     */
    protected ODataEntityUpdateResponse<ClientEntity> executeUpdateEntityRequestWithRetry(int rowIndex) {
        try {
            return this.client.execute(this.buildUpdateEntityRequest(rowIndex), this.session);
        } catch (Exception e) {
            Throwable rootCause = ExceptionUtils.getRootCause(e);
            if (rootCause == null) {
                rootCause = e;
            }

            if (SocketException.class.isAssignableFrom(rootCause.getClass())) {
                if (this.logger.isConfigLoggable()) {
                    this.logger.startLogMessage("Attempting update retry to avoid socket error");
                    this.logger.addLogPair("rootMessage", rootCause.getMessage());
                    this.logger.log(Level.CONFIG, "PxOData4ChangeRequest.executeUpdateEntityRequestWithRetry");
                }

                return this.client.execute(this.buildUpdateEntityRequest(rowIndex), this.session);
            } else {
                throw e;
            }
        }
    }

    /**
     * Deletes one row by key. A client error becomes a RowError and a result of 0, and there is no
     * socket retry here.
     */
    protected int deleteSingleRow(int rowIndex) {
        ODataDeleteResponse res = null;

        try {
            ODataDeleteRequest requestRef = this.buildDeleteEntityRequest(rowIndex);
            res = this.client.execute(requestRef, this.session);
            return 1;
        } catch (DataAccessException dataAccessError) {
            ODataClientErrorException clientError = this.extractODataClientException(dataAccessError);
            if (clientError == null) {
                throw dataAccessError;
            } else {
                this.handleUpdateDeleteException(clientError, rowIndex, "PxOData4ChangeRequest.deleteSingleRow", "Error deleting row");
                return 0;
            }
        } finally {
            if (res != null) {
                res.close();
            }

        }
    }

    /**
     * Builds a create request for one row. A column is sent only when its cell is non-null and its
     * property is insertable, so columns and each rows entry must share the same order.
     */
    protected ODataEntityCreateRequest<ClientEntity> buildCreateEntityRequest(int rowIndex) {
        ClientObjectFactory factory = this.client.getObjectFactory();
        Object[] columnData = this.changeRequest.rows[rowIndex];
        ClientEntity entity = factory.newEntity(this.table.getFullQualifiedTypeName());
        int columnCount = this.changeRequest.columns.length;

        for(int columnIdx = 0; columnIdx < columnCount; ++columnIdx) {
            PxoProperty px = (PxoProperty)this.changeRequest.columns[columnIdx].getProperty();
            Object cellValue = columnData[columnIdx];
            if (cellValue != null && px.isInsertable()) {
                this.addValueToEntityProperties(entity, px, factory, cellValue);
            }
        }

        URI uri = this.session.getOData4URIBuilderForTable(this.table, false).build();
        ODataEntityCreateRequest<ClientEntity> request = this.client.getCUDRequestFactory().getEntityCreateRequest(uri, entity);
        // The entity is sent as JSON without OData metadata annotations.
        request.setContentType(ContentType.JSON_NO_METADATA.toContentTypeString());
        // The Prefer header is added only when the session supplies one; the insert paths accept
        // both a 201 with an entity body and a 204 with a Location header.
        String preferHeader = this.session.preferForCreateEntity();
        if (preferHeader != null) {
            request.setPrefer(preferHeader);
        }

        // Session hook applied last, after content type and Prefer are set.
        this.session.customizeRequest(request);
        return request;
    }

    /**
     * Builds a PATCH for one row addressed by its current key. Unlike create, null cells of
     * updatable columns are included, so an update can set a property to null, and columns that
     * are not updatable are left out of the payload.
     */
    protected ODataEntityUpdateRequest<ClientEntity> buildUpdateEntityRequest(int rowIndex) {
        ClientObjectFactory factory = this.client.getObjectFactory();
        Object[] columnData = this.changeRequest.rows[rowIndex];
        ClientEntity entity = factory.newEntity(this.table.getFullQualifiedTypeName());
        int columnCount = this.changeRequest.columns.length;

        for(int columnIdx = 0; columnIdx < columnCount; ++columnIdx) {
            PxoProperty px = (PxoProperty)this.changeRequest.columns[columnIdx].getProperty();
            if (px.isUpdatable()) {
                this.addValueToEntityProperties(entity, px, factory, columnData[columnIdx]);
            }
        }

        URI uri = this.buildURIWithChangeRequestPrimaryKey(rowIndex);
        ODataEntityUpdateRequest<ClientEntity> request = this.client.getCUDRequestFactory().getEntityUpdateRequest(uri, UpdateType.PATCH, entity);
        request.setContentType(ContentType.JSON_NO_METADATA.toContentTypeString());
        this.session.customizeRequest(request);
        return request;
    }

    /**
     * Builds a DELETE addressed by the row's key values; the URI is logged at CONFIG in the form
     * the session decodes for logs.
     */
    protected ODataDeleteRequest buildDeleteEntityRequest(int rowIndex) {
        URI uri = this.buildURIWithChangeRequestPrimaryKey(rowIndex);
        if (this.logger.isConfigLoggable()) {
            this.logger.startLogMessage("Building OData Delete:");
            String uriStr = this.session.decodeUriForLog(uri);
            this.logger.addLogPair("uri", uriStr);
            this.logger.log(Level.CONFIG, "Session.buildDeleteEntityRequest");
        }

        ODataDeleteRequest requestRef = this.client.getCUDRequestFactory().getDeleteRequest(uri);
        this.session.customizeRequest(requestRef);
        return requestRef;
    }

    /**
     * keyColumnIndexes maps the key's position among primary-key columns to its column in the row.
     * The cell there is converted from its driver form to the form Olingo needs for a key segment.
     */
    private Object getNativeKeyValueFromChangeRequest(int rowIndex, int pkColumnIdx) {
        PxoProperty px = (PxoProperty)this.changeRequest.primaryKeyColumns[pkColumnIdx].getProperty();
        int odataColIndex = this.keyColumnIndexes[pkColumnIdx];
        Object driverValue = this.changeRequest.rows[rowIndex][odataColIndex];
        return px.getValueConverter().toNativeValue(driverValue, px, this.session);
    }

    /**
     * Copies each key property of the created entity back into the row, converting it to the
     * driver's form. primaryKeys, primaryKeyColumns and keyColumnIndexes are indexed together, so
     * they must have the same length, and the entity must hold a primitive property under the name
     * the session gives for each key.
     */
    private void updatePrimaryKeyInChangeRequest(ClientEntity entity, int rowIndex) {
        for(int i = 0; i < this.changeRequest.primaryKeys.length; ++i) {
            PxoProperty px = (PxoProperty)this.changeRequest.primaryKeyColumns[i].getProperty();
            int colIndex = this.keyColumnIndexes[i];
            ValueConverter conv = px.getValueConverter();
            String primaryKeyColumnName = this.session.getCreateEntityKeyName(px);
            ClientProperty cp = entity.getProperty(primaryKeyColumnName);
            ClientPrimitiveValue v = cp.getPrimitiveValue();
            Object nativeValue = v.toValue();
            Object driverValue = conv.toDriverValue(nativeValue, (Object)px, (Object)this.session);
            this.changeRequest.rows[rowIndex][colIndex] = driverValue;
        }

    }

    /**
     * Takes the key from an entity URL and supports only a single-column key. Example: path
     * /Items(42) gives recordID "42", which the key column's converter turns into the driver value
     * stored in the row.
     */
    private void updatePrimaryKeyInChangeRequest(URI entityURL, int rowIndex) {
        // the key of the created entity sits between the parentheses of the entity path
        String path = entityURL.getPath();
        // 40 and 41 are the character codes of '(' and ')'; the last ')' is used, so text between
        // the first '(' and the final ')' becomes the key.
        int idx1 = path.indexOf(40);
        int idx2 = path.lastIndexOf(41);
        if (idx1 != -1 && idx2 != -1) {
            String recordID = path.substring(idx1 + 1, idx2);
            // A composite key cannot be read from one parenthesized value, so it fails with 9503
            // like a URL without parentheses.
            if (this.changeRequest.primaryKeys.length != 1) {
                throw ErrorFactory.createException(this.logger, null, 9503);
            } else {
                PxoProperty px = (PxoProperty)this.changeRequest.primaryKeyColumns[0].getProperty();
                int colIndex = this.keyColumnIndexes[0];
                ValueConverter conv = px.getValueConverter();
                Object driverValue = conv.toDriverValue((Object)recordID, (Object)px, (Object)this.session);
                this.changeRequest.rows[rowIndex][colIndex] = driverValue;
            }
        } else {
            throw ErrorFactory.createException(this.logger, null, 9503);
        }
    }

    /**
     * Builds the table URI with a key segment taken from the row's current key cells. Example: one
     * key with value 7 gives Items(7), while two keys give named pairs such as (A=1,B=2), built
     * from a map keyed by OData property name.
     */
    private URI buildURIWithChangeRequestPrimaryKey(int rowIndex) {
        URIBuilder uriBuilder = this.session.getOData4URIBuilderForTable(this.table, false);
        if (this.changeRequest.primaryKeys.length == 1) {
            Object nativeValue = this.getNativeKeyValueFromChangeRequest(rowIndex, 0);
            uriBuilder.appendKeySegment(nativeValue);
        } else {
            Map<String, Object> keys = new HashMap<>();

            for(int i = 0; i < this.changeRequest.primaryKeys.length; ++i) {
                Object nativeValue = this.getNativeKeyValueFromChangeRequest(rowIndex, i);
                String odataColName = this.changeRequest.primaryKeyColumns[i].getProperty().getName();
                keys.put(odataColName, nativeValue);
            }

            uriBuilder.appendKeySegment(keys);
        }

        return uriBuilder.build();
    }
    /**
     * Adds one converted value to the entity. A property that belongs to a complex type goes into
     * the complex property of that name, which is created on its first member and reused for later
     * ones, so two columns of one complex type end up as a single complex value with two members.
     */
    protected void addValueToEntityProperties(ClientEntity entity, PxoProperty px, ClientObjectFactory factory, Object driverValue) {
        ClientProperty property = px.toClientProperty(driverValue, factory, this.session);
        if (px.isComplexMember()) {
            String complexPropName = px.getComplexPropertyName();
            ClientProperty prop = entity.getProperty(complexPropName);
            ClientComplexValue cx;
            if (prop == null) {
                cx = factory.newComplexValue(null);
                ClientProperty cProperty = factory.newComplexProperty(complexPropName, cx);
                entity.getProperties().add(cProperty);
            } else {
                cx = prop.getComplexValue();
            }

            cx.add(property);
        } else {
            entity.getProperties().add(property);
        }

    }

    /**
     * Counts the items whose status equals successCode and records a RowError for every other
     * item, using row currentIndex + i. A 404 gets code 9564 and any other status gets 9500, with
     * the status in the message.
     */
    private int processBatchUpdateResponse(ODataBatchResponse batchResponse, int currentIndex, int successCode) {
        int successCount = 0;
        Iterator iter = batchResponse.getBody();
        int i = 0;

        while(iter.hasNext()) {
            ODataBatchResponseItem item = (ODataBatchResponseItem)iter.next();
            if (item.hasNext()) {
                ODataResponse itemResponse = item.next();
                int statusCode = itemResponse.getStatusCode();
                if (statusCode == successCode) {
                    ++successCount;
                } else {
                    RowError re = new RowError(this.changeRequest.getErrorContext(), currentIndex + i);
                    re.setSqlState("HY000");
                    if (statusCode == HttpStatusCode.NOT_FOUND.getStatusCode()) {
                        re.setMessage(ErrorFactory.formatMessage(9564, statusCode));
                        re.setErrorCode(9564);
                    } else {
                        re.setMessage(ErrorFactory.formatMessage(9500, statusCode));
                        re.setErrorCode(9500);
                    }

                    this.changeRequest.addRowError(re);
                }
            }

            // Every item is closed, and i advances even when an item holds no response, so later
            // items keep their row positions.
            item.close();
            ++i;
        }

        return successCount;
    }

    /**
     * Records a single-row update or delete rejection as a RowError with the server's message.
     * Code 9564 is used for a 404, or for a 400 or 500 whose message contains the no-resources
     * text, and those cases are not logged. Any other status gets 9500 and is logged at CONFIG;
     * for example a 500 with that text gives 9564, while a 403 gives 9500.
     */
    void handleUpdateDeleteException(ODataClientErrorException clientError, int rowIndex, String methodName, String messagePrefix) {
        RowError re = new RowError(this.changeRequest.getErrorContext(), rowIndex);
        re.setMessage(clientError.getMessage());
        re.setSqlState("HY000");
        int statusCode = clientError.getStatusLine().getStatusCode();
        if (404 != statusCode && ((400 != statusCode && 500 != statusCode) || !clientError.getMessage().contains("No resources were found"))) {
            re.setErrorCode(9500);
            if (this.logger.isConfigLoggable()) {
                this.logger.startLogMessage(messagePrefix);
                this.logger.log(Level.CONFIG, methodName, clientError);
            }
        } else {
            re.setErrorCode(9564);
        }

        this.changeRequest.addRowError(re);
    }
}

/*
 * Writes the rows of a ChangeSet to an OData 4 service as inserts, deletes or PATCH updates,
 * splitting them into chunks of the session's batch size. execute walks the chunks while holding
 * the shared client's monitor. A chunk of one row goes as a single request; a larger chunk goes as
 * one batch request whose responses are matched back to rows by position. Per-row failures that
 * the server reports, as a wrapped client error or a non-success batch status, become RowError
 * entries on the changeSet rather than exceptions. Keys the server assigns on insert are written
 * back into changeSet.values, and socket failures get one retry in executeBatch,
 * executeInsertRequest and executeUpdateRequest.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata4.adapter;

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
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.client.api.uri.URIBuilder;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.ChangeSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.AbstractValueAccessor;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ChangeRowsAdapter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;

import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class PxOData4ChangeRequest extends ChangeRowsAdapter {
    /**
     * Text that reportClientError looks for in a 400 or 500 error message to classify the row as
     * not found (error 9564) rather than a general failure.
     */
    protected static final String noResourcesMessage = "No resources were found";
    /**
     * Status that countBatchResults counts as success for each update in a batch; any other status
     * becomes a row error. It is protected and non-final, so a subclass can set a different value.
     */
    protected int updateSuccessStatus = 204;
    /**
     * Status counted as success for each delete in a batch, used the same way as
     * updateSuccessStatus.
     */
    protected int deleteSuccessStatus = 204;
    boolean retryEnabled = true;

    public PxOData4ChangeRequest(ODataSession session, ChangeSet changeSet) {
        super(session, changeSet);
    }

    @Override
    public int execute() {
        // Rows are processed in fixed-size chunks; for example, 250 rows with a chunk size of 100
        // run as chunks at offsets 0, 100 and 200 with sizes 100, 100 and 50.
        int rowsRemaining = changeSet.values.length;
        int rowOffset = 0;
        int rowsAffected = 0;
        // The loop below only advances when this value is at least 1.
        int batchUpdateChunkSize = oDataSession.getBatchUpdateChunkSize();

        // acquire client lock
        synchronized (client) {
            // The whole change set runs while holding the client's monitor, so other code that
            // synchronizes on the same client object waits until every chunk is done.
            while (rowsRemaining > 0) {
                // The last chunk is shortened to the rows that remain, so a chunk never reads past
                // the end of changeSet.values.
                int batchChunkSize = Math.min(rowsRemaining, batchUpdateChunkSize);
                oDataSession.logOperationChunk(Level.FINEST, changeSet, rowOffset, batchChunkSize);

                // execute current batch chunk
                switch (changeSet.operationType) {
                    // Operation type codes map as 1 insert, 2 delete and 3 update; each chunk
                    // method returns only the rows that succeeded, and failures are added to the
                    // changeSet as row errors.
                    case 1: // insert
                        rowsAffected += insertBatchChunk(rowOffset, batchChunkSize);
                        break;

                    case 2: // delete
                        rowsAffected += deleteBatchChunk(rowOffset, batchChunkSize);
                        break;

                    case 3: // update
                        rowsAffected += updateBatchChunk(rowOffset, batchChunkSize);
                        break;

                    default:
                        Assertions.check(false, "not expecting operation type");
                        break;
                }
                // Offset and remaining count move by the chunk size whatever the result, so rows
                // that failed are not retried by later chunks.
                rowOffset += batchChunkSize;
                rowsRemaining -= batchChunkSize;
            }
        }
        return rowsAffected;
    }

    private int insertBatchChunk(int rowOffset, int rowCount) {
        // A one-row chunk goes as a plain create request, whose client errors are turned into a
        // row error instead of being read from a batch part.
        if (rowCount == 1) {
            return insertSingleRow(rowOffset);
        }

        ODataBatchResponse response = null;
        int batchRowsAffected = 0;

        try {
            // Passing false makes executeBatch build create requests, one per row, in row order.
            response = executeBatch(rowOffset, rowCount, false);

            // rowIndex counts response items, so the n-th item is taken to answer the n-th request
            // added; an item with no response still advances rowIndex.
            int rowIndex = 0;
            for (Iterator<ODataBatchResponseItem> respIter = response.getBody(); respIter.hasNext(); rowIndex++) {
                ODataBatchResponseItem item = respIter.next();
                // An item that holds no response is neither counted nor recorded as a row error.
                if (item.hasNext()) {
                    ODataResponse res = item.next();
                    int statusCode = res.getStatusCode();

                    // batch entity insertions return 204 without content or 201 with content
                    // a 204 response contains a 'Location' header with the server-assigned entity key
                    if (statusCode == 204) {
                        final Collection<String> header = res.getHeader(HttpHeader.LOCATION);
                        // Only the first Location header value is used, and the code relies on the
                        // header being present with at least one value.
                        final String location = header.toArray(new String[header.size()])[0];
                        URI entityLocation;
                        try {
                            entityLocation = new URI(location);
                        } catch (URISyntaxException e) {
                            // A Location value that is not a valid URI throws error 9503 and
                            // abandons the rest of the chunk; keys already written for earlier
                            // rows stay, and the finally block still closes the response.
                            throw ErrorFactory.create(baseSession, e, 9503);
                        }

                        // rowOffset + rowIndex is the row's absolute index in changeSet.values,
                        // e.g. the third item of the chunk at offset 100 is row 102.
                        applyLocationKey(entityLocation, rowOffset + rowIndex);
                        batchRowsAffected++;
                    } else if (statusCode == 201) {
                        // A 201 part carries the created entity, and its key properties are copied
                        // back into the row.
                        ClientEntity entity = ((ODataEntityCreateResponse) res).getBody();
                        copyGeneratedKeys(entity, rowOffset + rowIndex);
                        batchRowsAffected++;
                    } else {
                        // add to row errors
                        RowError rowError = new RowError(changeSet.getRowSource(), rowOffset + rowIndex);
                        rowError.setMessage(ErrorFactory.formatMessage(9500, statusCode));
                        rowError.setSqlState("HY000");
                        rowError.setErrorCode(9500);
                        changeSet.addRowError(rowError);
                    }
                }
            }
        } finally {
            // The batch response is closed on both normal and exceptional exit.
            if (response != null) {
                response.close();
            }
        }
        return batchRowsAffected;
    }

    int updateBatchChunk(int rowOffset, int rowCount) {
        // A single row goes through updateSingleRow, which turns wrapped client errors into row
        // errors rather than throwing.
        if (rowCount == 1) {
            return updateSingleRow(rowOffset);
        }

        ODataBatchResponse response = null;
        int batchRowsAffected = 0;

        try {
            // Passing true builds PATCH requests; each part whose status equals
            // updateSuccessStatus is counted and the others become row errors.
            response = executeBatch(rowOffset, rowCount, true);
            return countBatchResults(response, rowOffset, updateSuccessStatus);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    protected ODataBatchResponse executeBatch(int rowOffset, int rowCount, boolean update) {
        boolean retried = false;
        while (true) {
            try {
                // A new batch request is built on every attempt, so a retry resends every row of
                // the chunk from scratch rather than reusing a half-sent payload.
                final BatchManager batchManager = client.getBatchRequest(table.getServiceUrl()).payloadManager();
                // add request for each rowCount operation
                for (int batchRowIndex = 0; batchRowIndex < rowCount; batchRowIndex++) {
                    // Requests are added in row order; countBatchResults and insertBatchChunk rely
                    // on this order to map each response part back to its row.
                    batchManager.addRequest(update
                            ? buildUpdateRequest(batchRowIndex + rowOffset) : buildCreateRequest(batchRowIndex + rowOffset));
                }

                // submit the batch request to the server
                return client.executeBatch(batchManager);
            } catch (Exception ex) {
                // getRootCause may give null when the exception has no cause, so the exception
                // itself is tested in that case.
                Throwable t = ExceptionUtils.getRootCause(ex);
                if (t == null) {
                    t = ex;
                }
                // Only a SocketException at the root of the first failure leads to a retry; a
                // second failure or any other cause is rethrown. The rethrow compiles without a
                // throws clause because the try block can only throw unchecked exceptions.
                if (retried || !SocketException.class.isAssignableFrom(t.getClass())) {
                    throw ex;
                }
                retried = true;
            }
        }
    }

    private int deleteBatchChunk(int rowOffset, int rowCount) {
        // A one-row chunk goes through deleteSingleRow; unlike inserts and updates, delete batches
        // here have no socket retry.
        if (rowCount == 1) {
            return deleteSingleRow(rowOffset);
        }

        ODataBatchResponse response = null;
        int batchRowsAffected = 0;

        try {
            final BatchManager batchManager = client.getBatchRequest(table.getServiceUrl()).payloadManager();
            // add request for each rowCount operation
            for (int batchRowIndex = 0; batchRowIndex < rowCount; batchRowIndex++) {
                batchManager.addRequest(buildDeleteRequest(batchRowIndex + rowOffset));
            }

            // submit the batch request to the server
            response = client.executeBatch(batchManager);
            // Parts with deleteSuccessStatus are counted; a 404 part is recorded as error 9564 and
            // any other status as 9500.
            return countBatchResults(response, rowOffset, deleteSuccessStatus);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    // execute odata operations
    private int insertSingleRow(int rowOffset) {
        ODataEntityCreateResponse<ClientEntity> response = null;

        try {
            response = executeInsertRequest(rowOffset);
            // A 204 reply has no body, so the new key is read from the Location header; any other
            // successful status is handled as carrying the created entity.
            if (response.getStatusCode() == 204) {
                // 'Location' http header should contain server assigned key
                // update locally cached entity key with server assigned value
                Collection<String> header = response.getHeader(HttpHeader.LOCATION);
                String location = header.toArray(new String[header.size()])[0];
                URI entityLocation;
                try {
                    entityLocation = new URI(location);
                } catch (URISyntaxException e) {
                    throw ErrorFactory.create(baseSession, e, 9503);
                }

                // Only single-column keys can be parsed from the Location URI; applyLocationKey
                // throws 9503 otherwise.
                applyLocationKey(entityLocation, rowOffset);
            } else {
                // the returned entity content carries the server assigned keys;
                // copy them back into changeSet.values
                ClientEntity entity = response.getBody();
                copyGeneratedKeys(entity, rowOffset);
            }

            return 1;
        } catch (ProcessingException pe) {
            // Only a provider error that directly wraps an OData client error becomes a row error;
            // any other ProcessingException is rethrown by the line below and stops the whole
            // change set.
            ODataClientErrorException cause = getClientErrorCause(pe);
            if (cause != null) {
                RowError rowError = new RowError(changeSet.getRowSource(), rowOffset);
                rowError.setMessage(cause.getMessage());
                rowError.setSqlState("HY000");
                rowError.setErrorCode(9500);
                changeSet.addRowError(rowError);

                if (baseSession.isConfigLoggable()) {
                    baseSession.startLogMessage("Error inserting row");
                    baseSession.log(Level.CONFIG, "PxOData4ChangeRequest.insertSingleRow", cause);
                }
                // Returns 0 so the failed row adds nothing to the affected-row total.
                return 0;
            }

            throw pe;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends the create request, resending a newly built request once if the root cause of the
     * first failure is a SocketException; a failure on the retry propagates to the caller.
     */
    protected ODataEntityCreateResponse<ClientEntity> executeInsertRequest(int rowOffset) {
        try {
            return client.executeCreate(buildCreateRequest(rowOffset), oDataSession);
        } catch (Exception ex) {
            Throwable t = ExceptionUtils.getRootCause(ex);
            if (t == null) {
                t = ex;
            }
            // Non-socket failures are rethrown unchanged, so insertSingleRow can still inspect
            // them for a wrapped client error.
            if (!SocketException.class.isAssignableFrom(t.getClass())) {
                throw ex;
            }

            // One retry on SocketException
            return client.executeCreate(buildCreateRequest(rowOffset), oDataSession);
        }
    }

    /**
     * Sends one PATCH for the row; a request that returns without an exception counts as one
     * affected row, with no check of the status code.
     */
    protected int updateSingleRow(int rowOffset) {
        ODataEntityUpdateResponse<ClientEntity> response = null;

        try {
            response = executeUpdateRequest(rowOffset);
            return 1;
        } catch (ProcessingException pe) {
            // A wrapped client error is classified by reportClientError as not found (9564) or a
            // general failure (9500), and the row counts as 0.
            ODataClientErrorException cause = getClientErrorCause(pe);
            if (cause != null) {
                reportClientError(cause, rowOffset, "PxOData4ChangeRequest.updateSingleRow", "Error updating row");
                return 0;
            }
            throw pe;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Unwraps only one level: the cause is returned when the error code is -9500 and the direct
     * cause is an ODataClientErrorException; a client error nested deeper, or any other code,
     * gives null.
     */
    private ODataClientErrorException getClientErrorCause(ProcessingException pe) {
        // a provider error (code -9500) may wrap an ODataClientErrorException
        if (pe.getErrorCode() == -9500) {
            if (pe.getCause() != null) {
                if (pe.getCause() instanceof ODataClientErrorException) {
                    return (ODataClientErrorException) pe.getCause();
                }
            }
        }
        return null;
    }

    /**
     * Same single retry on SocketException as executeInsertRequest, but the retry is logged at
     * CONFIG level with the root cause message.
     */
    protected ODataEntityUpdateResponse<ClientEntity> executeUpdateRequest(int rowOffset) {
        try {
            return client.executeUpdate(buildUpdateRequest(rowOffset), oDataSession);
        } catch (Exception ex) {
            Throwable t = ExceptionUtils.getRootCause(ex);
            if (t == null) {
                t = ex;
            }
            if (!SocketException.class.isAssignableFrom(t.getClass())) {
                throw ex;
            }

            if (baseSession.isConfigLoggable()) {
                baseSession.startLogMessage("Attempting update retry to avoid socket error");
                baseSession.addLogPair("rootMessage", t.getMessage());
                baseSession.log(Level.CONFIG, "PxOData4ChangeRequest.executeUpdateEntityRequestWithRetry");
            }
            return client.executeUpdate(buildUpdateRequest(rowOffset), oDataSession);
        }
    }

    /**
     * Sends one DELETE for the row key, with no socket retry; success counts as one row and a
     * wrapped client error becomes a row error.
     */
    protected int deleteSingleRow(int rowOffset) {
        ODataDeleteResponse response = null;

        try {
            ODataDeleteRequest request = buildDeleteRequest(rowOffset);
            response = client.executeDelete(request, oDataSession);

            return 1;
        } catch (ProcessingException pe) {
            ODataClientErrorException cause = getClientErrorCause(pe);
            if (cause != null) {
                reportClientError(cause, rowOffset, "PxOData4ChangeRequest.deleteSingleRow", "Error deleting row");
                return 0;
            }
            throw pe;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    // Request builders

    protected ODataEntityCreateRequest<ClientEntity> buildCreateRequest(int row) {
        ClientObjectFactory objectFactory = client.getObjectFactory();
        // changeSet.values is indexed by row then by column, in the same column order as
        // changeSet.columns.
        Object[] values = changeSet.values[row];
        ClientEntity entity = objectFactory.newEntity(table.getTypeName());

        int valuesLength = changeSet.columns.length;
        for (int columnIndex = 0; columnIndex < valuesLength; columnIndex++) {
            PxoDataProperty property = (PxoDataProperty) changeSet.columns[columnIndex].getProperty();
            Object value = values[columnIndex];
            // Null values and properties not valid for create are left out of the insert payload
            // entirely.
            if (value != null && property.isValidForCreate()) {
                addEntityProperty(entity, property, objectFactory, value);
            }
        }

        final URI uri = oDataSession.getOData4URIBuilderForTable(table, false).build();
        ODataEntityCreateRequest<ClientEntity> request = client.getCUDRequestFactory().getEntityCreateRequest(uri, entity);

        // content type always JSON
        request.setContentType(ContentType.JSON_NO_METADATA.toContentTypeString());

        // optional Prefer header for entity creation
        String preferHeader = oDataSession.preferForCreateEntity();
        // A Prefer header is added only when the session supplies one.
        if (preferHeader != null) {
            request.setPrefer(preferHeader);
        }

        // Session customization runs last, after the content type and Prefer header are set, so it
        // sees the finished request.
        oDataSession.customizeRequest(request);
        return request;
    }

    protected ODataEntityUpdateRequest<ClientEntity> buildUpdateRequest(int row) {
        ClientObjectFactory objectFactory = client.getObjectFactory();
        Object[] values = changeSet.values[row];
        ClientEntity entity = objectFactory.newEntity(table.getTypeName());

        int valuesLength = changeSet.columns.length;
        for (int columnIndex = 0; columnIndex < valuesLength; columnIndex++) {
            // null values are sent as well
            PxoDataProperty property = (PxoDataProperty) changeSet.columns[columnIndex].getProperty();
            // Only properties valid for update are sent; with PATCH, properties left out of the
            // payload keep their stored values.
            if (property.isValidForUpdate()) {
                Object value = values[columnIndex];
                addEntityProperty(entity, property, objectFactory, value);
            }
        }

        // The target entity is addressed by the row's current key values, turned into a key
        // segment by buildKeyUri.
        URI uri = buildKeyUri(row);
        ODataEntityUpdateRequest<ClientEntity> request = client.getCUDRequestFactory()
                .getEntityUpdateRequest(uri, UpdateType.PATCH, entity);

        // content type always JSON
        request.setContentType(ContentType.JSON_NO_METADATA.toContentTypeString());

        oDataSession.customizeRequest(request);
        return request;
    }

    protected ODataDeleteRequest buildDeleteRequest(int row) {
        URI uri = buildKeyUri(row);
        // The URI is decoded before logging so the log shows readable key values.
        if (baseSession.isConfigLoggable()) {
            baseSession.startLogMessage("Building OData Delete:");
            baseSession.addLogPair("uri", oDataSession.decodeUriForLog(uri));
            baseSession.log(Level.CONFIG, "Session.buildDeleteEntityRequest");
        }

        ODataDeleteRequest request = client.getCUDRequestFactory().getDeleteRequest(uri);
        oDataSession.customizeRequest(request);
        return request;
    }

    // Build an encoded OData 4 Uri for entity key
    private URI buildKeyUri(int row) {
        URIBuilder uriBuilder = oDataSession.getOData4URIBuilderForTable(table, false);

        // add entity key
        if (changeSet.keys.length == 1) {
            Object singleKey = getKeyValue(row, 0);
            uriBuilder.appendKeySegment(singleKey);
        } else {
            // build a key map
            HashMap<String, Object> keyMap = new HashMap();
            for (int keyIndex = 0; keyIndex < changeSet.keys.length; keyIndex++) {
                Object keyValue = getKeyValue(row, keyIndex);
                // Map keys are the key properties' names, and values come from getKeyValue in the
                // converter's JSON form.
                keyMap.put(changeSet.keyColumns[keyIndex].getProperty().getName(), keyValue);
            }
            uriBuilder.appendKeySegment(keyMap);
        }
        return uriBuilder.build();
    }

    // get the escaped primitive value for the key
    private Object getKeyValue(int row, int keyIndex) {
        // keyIndexes maps each key position to its column index in the row, so a key column need
        // not be the first column of changeSet.values.
        PxoDataProperty property = (PxoDataProperty) changeSet.keyColumns[keyIndex].getProperty();
        int columnIndex = keyIndexes[keyIndex];
        Object unescapedValue = changeSet.values[row][columnIndex];
        // The converter turns the stored Java value into the form used in the URI key segment.
        return property.getConverter().toJsonValue(unescapedValue, property, oDataSession);
    }

    // copy the server assigned key values from the entity back into the ChangeSet
    private void copyGeneratedKeys(ClientEntity entity, int row) {
        // For each key column, the server entity property name comes from getCreateEntityKeyName,
        // which may differ from the column's own name.
        for (int keyIndex = 0; keyIndex < changeSet.keys.length; keyIndex++) {
            PxoDataProperty property = (PxoDataProperty) changeSet.keyColumns[keyIndex].getProperty();
            int columnIndex = keyIndexes[keyIndex];
            AbstractValueAccessor valueAccessor = property.getConverter();

            String nameInServerSchema = oDataSession.getCreateEntityKeyName(property);
            // The entity returned by the server is expected to include each key property; its
            // primitive value is converted back and overwrites the row's cached key.
            Object escapedValue = entity.getProperty(nameInServerSchema).getPrimitiveValue().toValue();
            Object unescapedValue = valueAccessor.convert(escapedValue, property, oDataSession);
            changeSet.values[row][columnIndex] = unescapedValue;
        }
    }

    // The location of a created entity includes the key assigned to the new row;
    //  write it into that row of the changeSet
    private void applyLocationKey(URI entityURI, int row) {
        String path = entityURI.getPath();
        // The key is the text between the first '(' and the last ')' of the path, e.g.
        // /svc/accounts(42) gives 42, which the converter then turns into a value.
        int segIx = path.indexOf('(');
        int segLx = path.lastIndexOf(')');
        if (segIx == -1 || segLx == -1) {
            // A path without parentheses has no key to extract and is reported as error 9503.
            throw ErrorFactory.create(baseSession, null, 9503);
        }

        String oDataKey = path.substring(segIx + 1, segLx);
        // only a single key column is supported here
        if (changeSet.keys.length != 1) {
            // A composite key cannot be parsed from this form, so it is reported as 9503 rather
            // than written partially.
            throw ErrorFactory.create(baseSession, null, 9503);
        }
        // write value updating values table
        PxoDataProperty property = (PxoDataProperty) changeSet.keyColumns[0].getProperty();
        int columnIndex = keyIndexes[0];
        AbstractValueAccessor valueAccessor = property.getConverter();
        Object unescapedValue = valueAccessor.convert(oDataKey, property, oDataSession);
        changeSet.values[row][columnIndex] = unescapedValue;
    }

    protected void addEntityProperty(ClientEntity entity, PxoDataProperty pxoDataProperty, ClientObjectFactory objectFactory, Object unescapedValue) {
        ClientProperty property = pxoDataProperty.toClientProperty(unescapedValue, objectFactory, oDataSession);
        // A property with a navigation name goes inside a complex property of that name rather
        // than at the top level of the entity.
        if (pxoDataProperty.hasNavigation()) {
            // complex values reside in a container property
            String navigationKey = pxoDataProperty.getNavigation();
            ClientComplexValue container;
            ClientProperty containerProperty = entity.getProperty(navigationKey);
            // The first such property creates the container and later ones reuse it, so two
            // properties with navigation address end up in one complex address property.
            if (containerProperty == null) {
                container = objectFactory.newComplexValue(null);
                containerProperty = objectFactory.newComplexProperty(navigationKey, container);
                entity.getProperties().add(containerProperty);
            } else {
                container = containerProperty.getComplexValue();
            }
            container.add(property);
        } else {
            entity.getProperties().add(property);
        }
    }

    private int countBatchResults(ODataBatchResponse response, int rowOffset, int successStatus) {
        int batchRowsAffected = 0;
        int rowIndex = 0;
        // rowIndex follows response parts in request order, matching the order in which
        // executeBatch and deleteBatchChunk add requests.
        for (Iterator<ODataBatchResponseItem> respIter = response.getBody(); respIter.hasNext(); rowIndex++) {
            ODataBatchResponseItem item = respIter.next();
            if (item.hasNext()) {
                ODataResponse res = item.next();
                int statusCode = res.getStatusCode();
                if (statusCode == successStatus) {
                    batchRowsAffected++;
                } else {
                    // unexpected status
                    RowError rowError = new RowError(changeSet.getRowSource(), rowOffset + rowIndex);
                    rowError.setSqlState("HY000");

                    // A 404 part is recorded as not found (9564), separate from general failures
                    // (9500).
                    if (statusCode == 404) {
                        // 404 status returned if resource not found.
                        rowError.setMessage(ErrorFactory.formatMessage(9564, statusCode));
                        rowError.setErrorCode(9564);
                    } else {
                        // record nature of error
                        rowError.setMessage(ErrorFactory.formatMessage(9500, statusCode));
                        rowError.setErrorCode(9500);
                    }
                    changeSet.addRowError(rowError);
                }
            }
            // Each item is closed after it is read, including items that held no response.
            item.close();
        }
        return batchRowsAffected;
    }

    void reportClientError(ODataClientErrorException cause, int rowOffset, String jdbcClass, String logMessage) {
        RowError rowError = new RowError(changeSet.getRowSource(), rowOffset);
        rowError.setMessage(cause.getMessage());
        rowError.setSqlState("HY000");

        int responseCode = cause.getStatusLine().getStatusCode();
        // Not found covers a 404, or a 400 or 500 whose message contains noResourcesMessage; these
        // get error 9564 and are not logged.
        if ((404 == responseCode)
                || ((400 == responseCode ||
                500 == responseCode) && cause.getMessage().contains(noResourcesMessage))) {
            // 404, or 400/500 with the no resources message, means the resource was not found
            rowError.setErrorCode(9564);
        } else {
            // record nature of error
            rowError.setErrorCode(9500);
            // Only general failures (9500) are logged, at CONFIG level, with the caller's class
            // label and message.
            if (baseSession.isConfigLoggable()) {
                baseSession.startLogMessage(logMessage);
                baseSession.log(Level.CONFIG, jdbcClass, cause);
            }
        }
        changeSet.addRowError(rowError);
    }
}

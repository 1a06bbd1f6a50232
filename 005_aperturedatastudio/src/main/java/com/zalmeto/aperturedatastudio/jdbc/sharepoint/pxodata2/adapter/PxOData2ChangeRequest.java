/*
 * Writes the rows of a change request to an OData 2 entity set through the shared client, using
 * one client call per row. changeRows holds the client's lock while it walks the rows in chunks of
 * CHUNK_SIZE. For each chunk it picks the insert, delete or update path by operation type and adds
 * up the rows that succeeded. Each single-row method builds the target URI and, for insert and
 * update, an Entity of converted values. A PhoenixException is recorded as a RowError instead of
 * being thrown, so later rows are still attempted. After an insert, the key values the service
 * returns are copied back into the row.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter;

import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import org.apache.olingo.odata2.client.api.ep.Entity;
import org.apache.olingo.odata2.client.api.ep.EntitySerializerProperties;
import org.apache.olingo.odata2.client.api.uri.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Assertions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.RowError;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.TraceLogger;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.AbstractChangeRequest;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Applies insert, update and delete requests to an OData 2 entity set.
 */
public class PxOData2ChangeRequest extends AbstractChangeRequest {

  final String odataContentType;

  final URI serviceUri;
  
  /**
   * Creates a change request for the given connection context.
   */
  public PxOData2ChangeRequest(
     ConnectionContext connectionContext
    , TraceLogger traceLogger
  ) {
    super(connectionContext, traceLogger);
    odataContentType = connectionContext.getOData2ContentType();
    // serviceUri is the service root handed to the serializer properties of every built entity.
    // URI.create throws IllegalArgumentException for a malformed service URL, so construction
    // fails in that case.
    serviceUri = java.net.URI.create(metaObject.getServiceUrl());
  }
  
  // Rows are sent to the service one at a time.
  static final int CHUNK_SIZE = 1;

  @Override
  public int changeRows() {
    // With 3 rows and CHUNK_SIZE 1, the chunks start at offsets 0, 1 and 2, each with portion 1.
    // With 0 rows the do-while still runs once with portion 0, which every chunk method turns into
    // 0 affected.
    int rows = changeRequest.rows.length;
    int offset = 0;
    int affected = 0;
    // Other code that synchronizes on the same client waits until all rows of this request have
    // been sent.
    synchronized(client) {
      do {
        int portion = Math.min(rows, CHUNK_SIZE);
        connectionContext.logOperationChunk(Level.FINEST, changeRequest, offset, portion);
        
        // Operation codes are 1 for insert, 2 for delete and 3 for update. Any other value goes to
        // the assertion.
        switch (changeRequest.operationType) {
          case 1:
            affected += insertRowsChunk(offset, portion);
            break;
          case 2:
            affected += deleteRowsChunk(offset, portion);
            break;
          case 3:
            affected += updateRowsChunk(offset, portion);
            break;
          default:
            Assertions.check(false, "not expecting operation type");
        }
        offset += portion;
        rows -= portion;
      } while (rows > 0);
    }
    return affected;
  }
    
  private int insertRowsChunk(int offset, int rows) {
    // Portions of 0 or 1 are handled here. Because changeRows caps each portion at CHUNK_SIZE 1,
    // the throwing branch is not reached from it.
    if (rows == 1) return insertSingleRow(offset);
    if (rows == 0) return 0;
    // not yet defined logic
    throw ExceptionFactory.create(
       connectionContext.errorSource
      , (Throwable) null
      , 201
      , new Object[] {"Batch changes not yet supported"}
    );
  }
  
  int updateRowsChunk(int offset, int rows) {
    // Uses the same portion rules as insertRowsChunk.
    if (rows == 1) return updateSingleRow(offset);
    if (rows == 0) return 0;
    // not yet defined logic
    throw ExceptionFactory.create(
       connectionContext.errorSource
      , (Throwable) null
      , 201
      , new Object[] {"Batch changes not yet supported"}
    );
  }
  
  int deleteRowsChunk(int offset, int rows) {
    // Uses the same portion rules as insertRowsChunk.
    if (rows == 1) return deleteSingleRow(offset);
    if (rows == 0) return 0;
    // not yet defined logic
    throw ExceptionFactory.create(
       connectionContext.errorSource
      , (Throwable) null
      , 201
      , new Object[] {"Batch changes not yet supported"}
    );
  }
  
  private int insertSingleRow(int n) {
    PhoenixException updateException = null;

    try {
      // The insert URI is the service URL plus the entity-set segment, with no key segment, unlike
      // the update and delete URIs.
      URIBuilder uriBuilder = client.createUriBuilder(metaObject.getServiceUrl());
      uriBuilder.appendEntitySetSegment(metaObject.getName());
      URI requestUriToInsertTheEntity = uriBuilder.build();
      ODataEntry odataResultEntry;
      Entity modifiedEntityToInsertIntoOData = buildInsertEntity(n);
      EdmEntitySet edmEntitySet = metaObject.getOData2EdmEntitySet(connectionContext);
      odataResultEntry = client.createEntry(
         modifiedEntityToInsertIntoOData
        , requestUriToInsertTheEntity
        , odataContentType
        , edmEntitySet
      );
      // The entry returned by createEntry is the source of the key values written back into row n.
      copyEntryToRow(odataResultEntry, n);
      return 1;
    } catch (PhoenixException ex) {
      // The error records the source name and row index, SQL state HY000 and code 9500, and the
      // method returns 0 so changeRows moves on. Only PhoenixException is caught, so any other
      // runtime exception leaves changeRows.
      RowError rowError = new RowError(changeRequest.getSourceName(), n);
      rowError.setMessage(ex.getMessage());
      rowError.setSqlState("HY000");
      rowError.setErrorCode(9500);
      changeRequest.addRowError(rowError);
      if (traceLogger.isConfigLoggable()) {
        traceLogger.startLogMessage("Error inserting row");
        traceLogger.log(Level.CONFIG, "PxOData2ChangeRequest.insertSingleRow", ex);
      }
    }
    return 0;
  }

  int updateSingleRow(int n) {
    PhoenixException updateException = null;

    try {
      // Update addresses a single entity by the key built from this row's key columns.
      URI requestUriToUpdateTheEntity = buildURIWithChangeRequestPrimaryKey(n);
      Entity modifiedEntityToUpdateIntoOData = buildUpdateEntity(n);
      EdmEntitySet edmEntitySet = metaObject.getOData2EdmEntitySet(connectionContext);
      client.updateEntry(
         modifiedEntityToUpdateIntoOData
        , requestUriToUpdateTheEntity
        , odataContentType
        , edmEntitySet
      );
      return 1;
    } catch (PhoenixException ex) {
      // Records the per-row error in the same way as insertSingleRow.
      RowError rowError = new RowError(changeRequest.getSourceName(), n);
      rowError.setMessage(ex.getMessage());
      rowError.setSqlState("HY000");
      rowError.setErrorCode(9500);
      changeRequest.addRowError(rowError);
      if (traceLogger.isConfigLoggable()) {
        traceLogger.startLogMessage("Error inserting row");
        traceLogger.log(Level.CONFIG, "PxOData2ChangeRequest.updateSingleRow", ex);
      }
    }
    return 0;
  }

  int deleteSingleRow(int n) {
    try {
      URI requestUriToDeleteTheEntity = buildURIWithChangeRequestPrimaryKey(n);
      // Delete sends no body, only the keyed URI.
      client.deleteEntry(requestUriToDeleteTheEntity, odataContentType);
      return 1;
    } catch (PhoenixException ex) {
      // Records the per-row error in the same way as insertSingleRow.
      RowError rowError = new RowError(changeRequest.getSourceName(), n);
      rowError.setMessage(ex.getMessage());
      rowError.setSqlState("HY000");
      rowError.setErrorCode(9500);
      changeRequest.addRowError(rowError);
      if (traceLogger.isConfigLoggable()) {
        traceLogger.startLogMessage("Error inserting row");
        traceLogger.log(Level.CONFIG, "PxOData2ChangeRequest.deleteSingleRow", ex);
      }
    }
    return 0;
  }

  private Entity buildInsertEntity(int n) {
    Entity entityToInsert = new Entity();

    // Values are matched by position: column j of the row belongs to changeRequest.properties[j].
    Object[] row = changeRequest.rows[n];
    int rowLength = changeRequest.properties.length;
    EntitySerializerProperties.EntitySerializerPropertiesBuilder espb =
      EntitySerializerProperties.serviceRoot(serviceUri);

    for (int j = 0; j < rowLength; ++j) {
      PxoProperty odataProperty = (PxoProperty) 
        changeRequest.properties[j].getProperty();
      Object value = row[j];
      // Null columns are left out of the insert body entirely. buildUpdateEntity, by contrast,
      // passes every column through convertValue, nulls included.
      if (value == null) continue;
      value = odataProperty.convertValue(value, connectionContext);
      entityToInsert.addProperty(odataProperty.getName(), value);
    }
    boolean isKeyPropertyAutoGenerated = changeRequest
      .keyProperties[0]
      .getProperty()
      .isAutoGenerated();

    espb.isKeyAutoGenerated(isKeyPropertyAutoGenerated);

    EntitySerializerProperties esp = espb.build();
    entityToInsert.setWriteProperties(esp);
    return entityToInsert;
  }

  private Entity buildUpdateEntity(int n) {
    Entity entityToUpdate = new Entity();
    Object[] row = changeRequest.rows[n];
    int rowLength = changeRequest.properties.length;
    EntitySerializerProperties.EntitySerializerPropertiesBuilder espb =
      EntitySerializerProperties.serviceRoot(serviceUri);
    for (int j = 0; j < rowLength; ++j) {
      PxoProperty odataProperty = (PxoProperty) 
        changeRequest.properties[j].getProperty();
      Object value = row[j];
      value = odataProperty.convertValue(value, connectionContext);
      entityToUpdate.addProperty(odataProperty.getName(), value);
    }
    EntitySerializerProperties esp = espb.build();
    entityToUpdate.setWriteProperties(esp);
    return entityToUpdate;
  }

  // Copies the key values returned by the service back into the inserted row.
  private void copyEntryToRow(ODataEntry odataResultEntry, int n) {
    // For each key j, fieldIndexes[j] gives the row column holding that key. The service's value
    // is looked up by property name and converted by the key's formatter. It then overwrites the
    // value the caller sent.
    Map<String, Object> odataResultProperties = odataResultEntry.getProperties();
    int primaryKeyLength = changeRequest.keyColumns.length;
    for (int j = 0; j < primaryKeyLength; j++) {
      PxoProperty odataPkProperty = (PxoProperty) 
        changeRequest.keyProperties[j].getProperty();
      int columnNumber = fieldIndexes[j];
      ValueConverter format = odataPkProperty.getFormatter();
      Object value = odataResultProperties.get(odataPkProperty.getName());
      changeRequest.rows[n][columnNumber] = format.convert(
        value
        , odataPkProperty
        , connectionContext
      );
    }
  }

  private URI buildURIWithChangeRequestPrimaryKey(int n) {
    URIBuilder uriBuilder =
      client.createUriBuilder(metaObject.getServiceUrl());

    uriBuilder.appendEntitySetSegment(metaObject.getName());

    // A single key is passed as a bare value, for example (5). A composite key is passed as a map
    // from name to value, for example (OrderId=5,Line=2).
    if (changeRequest.keyColumns.length == 1) {
      Object columnPrimaryKeyAsObject = getNativeKeyValueFromChangeRequest(n, 0);
      uriBuilder.appendKeySegment(columnPrimaryKeyAsObject);
    } else {
      Map<String, Object> changeRequestKeyMap = new HashMap<>();
      int primaryKeySize = changeRequest.keyColumns.length;
      for (int j = 0; j < primaryKeySize; ++j) {
        Object columnPrimaryKeyAsObject = getNativeKeyValueFromChangeRequest(n, j);
        changeRequestKeyMap.put(
          changeRequest.keyProperties[j].getProperty().getName(),
          columnPrimaryKeyAsObject
        );
      }
      uriBuilder.appendKeySegment(changeRequestKeyMap);
    }
    return uriBuilder.build();
  }

  private Object getNativeKeyValueFromChangeRequest(int n, int primaryKeyFieldNumber) {
    Object columnValue;
    PxoProperty odataProperty = (PxoProperty) 
      changeRequest.keyProperties[primaryKeyFieldNumber].getProperty();
    int columnNumber = fieldIndexes[primaryKeyFieldNumber];
    columnValue = changeRequest.rows[n][columnNumber];
    // toNativeKey turns the row's column value into the object the URI builder writes as a key
    // literal.
    columnValue = odataProperty.getFormatter().toNativeKey(
      columnValue
      , odataProperty
      , connectionContext
    );
    return columnValue;
  }
}

/*
 * Acts as a cursor and row source that never yields a row. next reports no row, and the row number
 * and every count are zero. Lookups by column return null, and entries passed to acceptEntry are
 * ignored. Code that loops on next therefore ends at once, without reading any field.
 */
package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.FieldCursor;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.RowSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.query.Query;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;

public class EmptyResultCursor implements Cursor, RowSource {
  private final Query query;
  private final ConnectionContext requestContext;

  EmptyResultCursor(Query query, ConnectionContext requestContext) {
    this.query = query;
    this.requestContext = requestContext;
  }

  void acceptEntry(ODataEntry entry) { }
  
  @Override
  public boolean next() throws PhoenixException {
    // Returning false on the first call ends a caller's read loop before any getter is reached.
    return false;
  }
  
  @Override
  public void close() throws PhoenixException {
  }
  
  @Override
  public boolean isClosed() {
    return false;
  }
  
  @Override
  public boolean isLast() throws PhoenixException {
    return false;
  }
  
  @Override
  public long getRowNumber() throws PhoenixException {
    // There is no current row, so the position and all counts stay at zero.
    return 0;
  }
  
  @Override
  public int getFieldCount() {
    return 0;
  }
  
  @Override
  public int getRowCount() {
    return 0;
  }
  
  @Override
  public int getColumnCount() {
    return 0;
  }

  @Override
  public Cursor getNestedCursor(int column) throws PhoenixException {
    // Column getters return null for any index, without a range check, so callers must not
    // dereference their results.
    return null;
  }
  
  @Override
  public FieldCursor getFieldCursor(int column) throws PhoenixException {
    return null;
  }
  
  @Override
  public MetaField getField(int column) {
    return null;
  }
  
  @Override
  public MetaObject getMetaObject() {
    return null;
  }
  
  @Override
  public Object getValue(int column) throws PhoenixException {
    return null;
  }
  
  @Override
  public Object getValueAs(int column, DataType targetType) throws PhoenixException {
    return null;
  }
}

/*
 * Collects ColumnInfo rows in an ObjectList. getRow casts the stored item back to ColumnInfo, and
 * ColumnInfoResultSet reads the rows by 0-based index.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

/**
 * support class for column information result set
 * 
 */
public class RowList {

  private static String footprint = "$Revision$";
  
  ObjectList items = new ObjectList();
  
  public RowList() {
  }
  
  public void addRow(ColumnInfo row) {
    items.add(row);
  }
  
  public ColumnInfo getRow(int index) {
    return (ColumnInfo) items.get(index); 
  }
  
  public int size() {
    return items.size();
  }
}

/*
 * Presents a RowList of ColumnInfo rows as a result set whose four columns map to the name, type,
 * default value and description fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import java.sql.SQLException;

/**
 * <p>ColumnInfoResultSet class</p> 
 * 
 */
public class ColumnInfoResultSet extends BaseResultSet {
   
  private static String footprint = "$Revision$";
  
  private RowList rows;
  
  /**
   * Starts before the first row, at currentRow 0. getValue reads entry currentRow - 1, so it
   * expects a 1-based current row.
   */
  public ColumnInfoResultSet(RowList rows) {
    this.rows = rows;
    this.currentRow = 0;
    this.rowCount = rows.size();
  }

  @Override
  public void close() throws SQLException {
     
  }
  
  @Override
  public int getType() {
    return 2;
  }
  
  @Override
  public DataValue getValue(int colIndex, int rowIndex) throws SQLException {

    // The row comes from currentRow, not from rowIndex; for example, currentRow 1 reads list entry
    // 0.
    ColumnInfo row = rows.getRow(this.currentRow - 1);
    DataValue val = null;
    
    // Any index outside 1 to 4 leaves val null.
    switch (colIndex) {
        case 1: val = this.valueFactory.createValue(10, ValueSettings.DEFAULT, row.name); break;
        case 2: val = this.valueFactory.createValue(4, ValueSettings.DEFAULT, row.dataType); break;
        case 3: val = this.valueFactory.createValue(10, ValueSettings.DEFAULT, row.defaultValue); break;
        case 4: val = this.valueFactory.createValue(10, ValueSettings.DEFAULT, row.description); break;
    }
    return val;
  }
}

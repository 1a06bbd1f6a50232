/*
 * Holds one row of column information as public fields that ColumnInfoResultSet reads by column
 * number.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

/**
 * <p>
 * ColumnInfo class   
 * </p>
 * 
 */
public class ColumnInfo {
   
  private static String footprint = "$Revision$";
  
  public String name;
  public Integer dataType;
  public String defaultValue;
  public String description;
}

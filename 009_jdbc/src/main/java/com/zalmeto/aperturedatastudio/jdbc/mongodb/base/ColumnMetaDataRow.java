/*
 * Plain holder for one column's name, precision, type name and description.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

public class ColumnMetaDataRow {
    private static String footprint = "$Revision$";
    public String name;
    public Integer precision;
    public String typeName;
    public String description;
}

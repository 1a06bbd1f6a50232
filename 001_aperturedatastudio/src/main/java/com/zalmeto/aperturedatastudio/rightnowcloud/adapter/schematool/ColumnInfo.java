package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.schematool;

/**
 * Container for information obtained from an underlying
 * data source regarding a column.
 */

public
class ColumnInfo
{
    static String revision = "$Revision$";
    /**
     * The name of the column
     */
    private String name;
    
    /**
     * The width of the column
     */
    protected int width;
    
    /**
     * Maximum precision of the column
     */
    public int precision;
    
    /**
     * Maximum scale of the column
     */
    public int scale;
    
    /**
     * Sets the name of the column
     * @param nameVal
     */
    public void setName(String nameVal) {
        name = nameVal;
    }

    /**
     * Get the name of the column.
     * @return The name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the width.
     * @return The width
     */
    public int getWidth() {
        return width;
    }
    
    /**
     * Set the width
     * @param widthVal
     */
    public void setWidth(int widthVal) {
        // The value is stored with no range check. All int fields default to 0 until set.
        this.width = widthVal;
    }
    
    /**
     * Get the precision
     * @return The precision
     */
    public int getPrecision() {
        // Precision and scale have no setters, so callers assign the public fields directly.
        return precision;
    }
    
    /**
     * Get the scale
     * @return The scale
     */
    public int getScale() {
        return scale;
    }
}

/*
 * Holds mutable per-attribute permissions and limits: read, create and update flags, plus maximum
 * length, maximum value and precision. Until a setter is called, the flags read true, maxLength
 * and precision read -1, and maxValue is null. Setters store any value without checking it, and
 * the class does no synchronization of its own.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

public class Dynamics365MetaDataInfoCRM {

    private boolean validForUpdate = true;
    private boolean validForRead = true;
    private boolean validForCreate = true;
    private int maxLength = -1;
    private String maxValue = null;
    private int precision = -1;

    public boolean isValidForUpdate() {
        return validForUpdate;
    }

    public void setValidForUpdate(final boolean validForUpdate) {
        this.validForUpdate = validForUpdate;
    }

    public boolean isValidForRead() {
        return validForRead;
    }

    public void setValidForRead(final boolean validForRead) {
        this.validForRead = validForRead;
    }

    public boolean isValidForCreate() {
        return validForCreate;
    }

    public void setValidForCreate(final boolean validForCreate) {
        this.validForCreate = validForCreate;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final String maxValue) {
        this.maxValue = maxValue;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(final int precision) {
        this.precision = precision;
    }

}

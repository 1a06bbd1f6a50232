package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

/**
 * Rules for turning sampled values into column types and sizes.
 */
public class ScanSettings
{
    /** 0 keeps no array size, 1 the largest size seen, any other value a size seen constantly. */
    public int arrayMode = 2;
    public int minFixedLength = 1;
    public int minCharLength = 32;
    public int minClobLength = 1024;
    public int minBlobLength = 1024;
    public double charFactor = 2.0;
    public double binaryFactor = 2.0;
    public double stringLengthDivisor = 2.0;
    public double binaryLengthDivisor = 2.0;
    public int typeThresholdPercent = 5;
    public boolean supportsTimeZones = true;
    public int longStringLength = 4000;
    public int longBinaryLength = 4000;
    public boolean detectBinaryTypes = true;
    private int flattenLimit = 5;

    public ScanSettings()
    {
    }

    /**
     * The largest array size that is flattened into numbered columns.
     */
    public int getFlattenLimit()
    {
        return flattenLimit;
    }

    public void setFlattenLimit(int flattenLimit)
    {
        this.flattenLimit = flattenLimit;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;

/**
 * Rules for turning sampled values into column types and sizes, taken from the connection
 * options; the defaults are those of the options.
 */
public class ScanSettings
{
    /** SchemaFormat: 0 NormalizeAll keeps no array size, 1 Flatten the largest size seen, 2 Mixed a size seen constantly. */
    public int arrayMode = 2;
    /** MinBinarySize. */
    public int minFixedLength = 1;
    /** MinVarcharSize. */
    public int minCharLength = 64;
    public int minClobLength = 4000;
    public int minBlobLength = 4000;
    /** DefaultVarcharSize "1.5x": sampled text lengths are multiplied by this. */
    public double charFactor = 1.5;
    /** DefaultBinarySize "1.5x". */
    public double binaryFactor = 1.5;
    public double stringLengthDivisor = 1.5;
    public double binaryLengthDivisor = 1.5;
    /** Threshold: the percentage of values a kind needs to count towards a column's type. */
    public double typeThresholdPercent = 0.0;
    /** UseTZTypes. */
    public boolean supportsTimeZones = false;
    /** MaxVarcharSize: longer text is LongVarChar. */
    public int longStringLength = 4000;
    /** MaxBinarySize. */
    public int longBinaryLength = 4000;
    /** DetectBinary. */
    public boolean detectBinaryTypes = true;
    private int flattenLimit = 12;

    public ScanSettings()
    {
    }

    public ScanSettings(ConnectionOptions o)
    {
        String format = o.getString("SchemaFormat");
        arrayMode = "NormalizeAll".equalsIgnoreCase(format) ? 0 : "Flatten".equalsIgnoreCase(format) ? 1 : 2;
        minFixedLength = intOption(o, "MinBinarySize", minFixedLength);
        minCharLength = intOption(o, "MinVarcharSize", minCharLength);
        longStringLength = intOption(o, "MaxVarcharSize", longStringLength);
        longBinaryLength = intOption(o, "MaxBinarySize", longBinaryLength);
        minClobLength = longStringLength;
        minBlobLength = longBinaryLength;
        charFactor = factor(o.getString("DefaultVarcharSize"), charFactor);
        binaryFactor = factor(o.getString("DefaultBinarySize"), binaryFactor);
        minCharLength = Math.max(minCharLength, size(o.getString("DefaultVarcharSize")));
        minFixedLength = Math.max(minFixedLength, size(o.getString("DefaultBinarySize")));
        stringLengthDivisor = charFactor;
        binaryLengthDivisor = binaryFactor;
        if (o.getString("Threshold") != null)
        {
            typeThresholdPercent = Double.parseDouble(o.getString("Threshold"));
        }
        if (o.getString("UseTZTypes") != null)
        {
            supportsTimeZones = Boolean.parseBoolean(o.getString("UseTZTypes"));
        }
        if (o.getString("DetectBinary") != null)
        {
            detectBinaryTypes = Boolean.parseBoolean(o.getString("DetectBinary"));
        }
        flattenLimit = intOption(o, "ArrayNormalizationThreshold", flattenLimit);
    }

    private static int intOption(ConnectionOptions o, String name, int dflt)
    {
        Integer v = o.getInt(name);
        return v == null ? dflt : v;
    }

    /**
     * "1.5x" gives 1.5; a plain size gives 1, as it is a minimum size (see size), not a factor.
     */
    private static double factor(String size, double dflt)
    {
        if (size == null || size.trim().isEmpty())
        {
            return dflt;
        }
        String s = size.trim();
        return s.endsWith("x") || s.endsWith("X") ? Double.parseDouble(s.substring(0, s.length() - 1)) : 1.0;
    }

    /**
     * A plain size such as "200"; 0 for a factor or none.
     */
    private static int size(String size)
    {
        return size == null || !size.trim().matches("\\d+") ? 0 : Integer.parseInt(size.trim());
    }

    /**
     * The largest array size that is flattened into numbered columns.
     */
    public int getFlattenLimit()
    {
        return flattenLimit;
    }
}

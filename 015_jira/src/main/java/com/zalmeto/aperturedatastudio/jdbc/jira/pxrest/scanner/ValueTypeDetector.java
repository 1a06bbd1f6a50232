package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the type of a text value, such as a query parameter; each method returns null when
 * the text is not of its kind.
 */
final class ValueTypeDetector
{
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d*)(?:\\.(\\d*))?(?:[eE][-+]?\\d+)?");

    private ValueTypeDetector()
    {
    }

    /**
     * Integer up to 9 digits, BigInt up to 18, Double with an exponent, else Decimal; precision is
     * the digit count and scale the fraction digits.
     */
    static ScanResult asNumber(String text)
    {
        if (text == null || text.isEmpty())
        {
            return null;
        }
        Matcher m = NUMBER.matcher(text);
        if (!m.matches())
        {
            return null;
        }
        int whole = m.group(1).length();
        int fraction = m.group(2) == null ? 0 : m.group(2).length();
        if (whole + fraction == 0)
        {
            return null;
        }
        if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0)
        {
            return new ScanResult(DataType.Double, whole + fraction, fraction);
        }
        if (m.group(2) == null)
        {
            return new ScanResult(whole <= 9 ? DataType.Integer : whole <= 18 ? DataType.BigInt : DataType.Decimal, whole, 0);
        }
        return new ScanResult(DataType.Decimal, whole + fraction, fraction);
    }

    static ScanResult asBoolean(String text)
    {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? new ScanResult(DataType.Boolean, 1, 0) : null;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the type of a sampled text value; each method returns null when the text is not of
 * its kind.
 */
final class TypeDetector
{
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d*)(?:\\.(\\d*))?(?:[eE][-+]?\\d+)?");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
    private static final Pattern TIME = Pattern.compile("\\d{2}:\\d{2}(?::\\d{2}(?:\\.(\\d{1,9}))?)?(Z|[-+]\\d{2}:?\\d{2})?");
    private static final Pattern TIMESTAMP = Pattern.compile("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(?::\\d{2}(?:\\.(\\d{1,9}))?)?(Z|[-+]\\d{2}:?\\d{2})?");
    private static final Pattern GUID = Pattern.compile("\\{?[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\}?");
    private static final Pattern HEX = Pattern.compile("(?:[0-9a-fA-F]{2})+");
    private static final Pattern BASE64 = Pattern.compile("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");

    private TypeDetector()
    {
    }

    /**
     * Integer up to 9 digits, BigInt up to 18, Double with an exponent, else Decimal; precision is
     * the digit count and scale the fraction digits.
     */
    static TypeInfo detectNumber(CharSequence text)
    {
        if (text == null || text.length() == 0)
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
        String s = text.toString();
        if (s.indexOf('e') >= 0 || s.indexOf('E') >= 0)
        {
            return new TypeInfo(DataType.Double, whole + fraction, fraction);
        }
        if (m.group(2) == null)
        {
            return new TypeInfo(whole <= 9 ? DataType.Integer : whole <= 18 ? DataType.BigInt : DataType.Decimal, whole, 0);
        }
        return new TypeInfo(DataType.Decimal, whole + fraction, fraction);
    }

    static TypeInfo detectBoolean(CharSequence text)
    {
        String s = text == null ? "" : text.toString();
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s) ? new TypeInfo(DataType.Boolean, 1, 0) : null;
    }

    static TypeInfo detectDate(CharSequence text)
    {
        return text != null && DATE.matcher(text).matches() ? new TypeInfo(DataType.Date, 10, 0) : null;
    }

    static TypeInfo detectTime(CharSequence text)
    {
        if (text == null)
        {
            return null;
        }
        Matcher m = TIME.matcher(text);
        if (!m.matches())
        {
            return null;
        }
        int scale = m.group(1) == null ? 0 : m.group(1).length();
        return new TypeInfo(m.group(2) == null ? DataType.Time : DataType.TimeWithTimeZone, text.length(), scale);
    }

    /**
     * A zone suffix gives TimestampWithTimeZone.
     */
    static TypeInfo detectTimestamp(CharSequence text, ScanSettings settings)
    {
        if (text == null)
        {
            return null;
        }
        Matcher m = TIMESTAMP.matcher(text);
        if (!m.matches())
        {
            return null;
        }
        int scale = m.group(1) == null ? 0 : m.group(1).length();
        return new TypeInfo(m.group(2) == null ? DataType.Timestamp : DataType.TimestampWithTimeZone, text.length(), scale);
    }

    static TypeInfo detectGuid(CharSequence text)
    {
        return text != null && GUID.matcher(text).matches() ? new TypeInfo(DataType.GUID, 16, 0) : null;
    }

    /**
     * Hex text gives scale 1, Base64 text that is not hex scale 2; precision is the byte count.
     */
    static TypeInfo detectBinary(CharSequence text)
    {
        if (text == null || text.length() == 0)
        {
            return null;
        }
        if (HEX.matcher(text).matches())
        {
            return new TypeInfo(DataType.VarBinary, text.length() / 2, 1);
        }
        if (text.length() % 4 == 0 && BASE64.matcher(text).matches())
        {
            String s = text.toString();
            int pad = s.endsWith("==") ? 2 : s.endsWith("=") ? 1 : 0;
            return new TypeInfo(DataType.VarBinary, s.length() / 4 * 3 - pad, 2);
        }
        return null;
    }
}

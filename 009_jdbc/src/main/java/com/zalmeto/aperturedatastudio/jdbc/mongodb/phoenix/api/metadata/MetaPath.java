/*
 * Stores a field path as a compact byte array and provides building, parsing, printing, comparison
 * and step-by-step traversal over it. The layout alternates name elements (a varint length plus
 * UTF-8 bytes, or a single 0 byte when empty) with type varints; after LIST, MAP or TUPLE an index
 * varint comes before the next type, after SET, WRAPPER_P, WRAPPER_H or VARIANT another type
 * follows directly, and after any other type a new name follows. The decoders here (appendDecoded,
 * joinNames, parsePath, computeDepth, containsType, countElements, PathIterator) walk this layout
 * with the same phase machine: 1 reads a name, 0 reads a type, 2 reads an index. No method writes
 * to bytes after construction, so the hash is computed once, and equality, ordering and prefix
 * tests compare raw bytes. resolve walks the same layout through MetaObject and MetaComplexField
 * members to find the field a path names.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;

/**
 * Comparable is raw, so compareTo accepts any Object and casts it; iteration yields one MetaEntry
 * per encoded type varint.
 */
public class MetaPath implements Cloneable, Comparable, Iterable<MetaPath.MetaEntry> {

    /**
     * Optional logger read only by resolveFrom when a lookup goes out of range; the null default
     * turns that warning off. Set through setLogBuilder.
     */
    LogBuilder logBuilder = null;
    /**
     * Encoded path in the name/type/index layout; constructors end it with a type varint, and
     * hashing, comparison and decoding all read it directly.
     */
    private final byte[] bytes;
    /**
     * Result of computeHash, taken once per constructor; it stays valid because bytes is final and
     * never written afterwards.
     */
    private final int hash;
    /**
     * Number of levels: 1 for each type varint and 2 for each MAP type, kept in step with bytes by
     * the constructors or by computeDepth.
     */
    private short depth;
    /**
     * Type code of the final element, held as a short.
     */
    private short lastType;

    /**
     * Builds a one-level path: the key as a name element followed by the type. The type must lie
     * in the range (PATH_TYPE_LOWER_LIMIT, PATH_TYPE_UPPER_LIMIT] and the key must be non-null and
     * non-empty.
     */
    public MetaPath(String key, int type) {
        if (type <= DataType.PATH_TYPE_LOWER_LIMIT || type > DataType.PATH_TYPE_UPPER_LIMIT)
            throw new IllegalArgumentException("MetaPath(String,int): Incorrect type");
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(
                    "MetaPath(String,int): Cannot have null or empty path element");
        bytes = appendVarint(appendString(null, key), type);
        hash = computeHash();
        // A MAP step counts as two levels, matching computeDepth, so a top-level map starts at
        // depth 2.
        this.depth = (short) (type == DataType.MAP ? 2 : 1);
        this.lastType = (short) type;
        // With assertions enabled, rendering the new bytes through toString checks that they
        // decode.
        assert !toString().isEmpty();
    }

    /**
     * Extends path with a named child of the given type; path's bytes are copied into a new array,
     * so path itself is unchanged.
     */
    public MetaPath(MetaPath path, String key, int type) {
        if (type <= DataType.PATH_TYPE_LOWER_LIMIT || type > DataType.PATH_TYPE_UPPER_LIMIT)
            throw new IllegalArgumentException("MetaPath(MetaPath,String,int): Incorrect type");
        if (key == null || key.length() == 0)
            throw new IllegalArgumentException(
                    "MetaPath(MetaPath,String,int): Cannot have null or empty path element");
        bytes = appendVarint(appendString(path.bytes, key), type);
        hash = computeHash();
        // e.g. a parent at depth 1 gains 1 for a STRUCT child, giving 2, or 2 for a MAP child,
        // giving 3.
        this.depth = (short) (path.depth + (type == DataType.MAP ? 2 : 1));
        this.lastType = (short) type;
        assert !toString().isEmpty();
    }

    /**
     * Extends path with an optional index and a type. With index >= 0 the index varint goes before
     * the type, the layout decoders expect after LIST, MAP or TUPLE; with a negative index nothing
     * is written, so the type follows the previous type directly, as after SET, WRAPPER_P,
     * WRAPPER_H or VARIANT.
     */
    public MetaPath(MetaPath path, int index, int type) {
        if (type <= DataType.PATH_TYPE_LOWER_LIMIT || type > DataType.PATH_TYPE_UPPER_LIMIT)
            throw new IllegalArgumentException("MetaPath(MetaPath,int,int): Incorrect type");
        // tmp may alias path.bytes, but appendVarint always allocates a new array when it appends,
        // so path is never modified.
        byte[] tmp = path.bytes;
        if (index >= 0)
            tmp = appendVarint(path.bytes, index);
        bytes = appendVarint(tmp, type);
        hash = computeHash();
        this.depth = (short) (path.depth + (type == DataType.MAP ? 2 : 1));
        this.lastType = (short) type;
        assert !toString().isEmpty();
    }

    /**
     * Re-roots path: its first prefixSrc.bytes.length bytes are replaced by all of prefixDst's
     * bytes. Only prefixSrc's length is used, so path is expected to begin with prefixSrc.
     */
    public MetaPath(MetaPath prefixSrc, MetaPath prefixDst, MetaPath path) {
        // e.g. a 10-byte path, a 4-byte prefixSrc and a 6-byte prefixDst give 10 - 4 + 6 = 12
        // bytes: the 6 of prefixDst, then the last 6 of path.
        bytes = new byte[path.bytes.length - prefixSrc.bytes.length + prefixDst.bytes.length];
        System.arraycopy(prefixDst.bytes, 0, bytes, 0, prefixDst.bytes.length);
        System.arraycopy(path.bytes, prefixSrc.bytes.length, bytes, prefixDst.bytes.length,
                path.bytes.length - prefixSrc.bytes.length);
        hash = computeHash();
        this.depth = path.depth;
        this.lastType = path.lastType;
        assert !toString().isEmpty();
    }

    /**
     * Copy of path whose final byte is replaced by type's ordinal, changing the last element's
     * type while keeping names, indices and depth. The final byte holds the whole last type only
     * when its varint is one byte, that is, when the code is below 0x80.
     */
    public MetaPath(MetaPath path, DataType type) {
        if (type.ordinal() > DataType.PATH_TYPE_LOWER_LIMIT && type.ordinal() > DataType.PATH_TYPE_UPPER_LIMIT)
            throw new IllegalArgumentException("MetaPath(String,PxSqlType): Incorrect type");
        bytes = new byte[path.bytes.length];
        System.arraycopy(path.bytes, 0, bytes, 0, bytes.length - 1);
        bytes[bytes.length - 1] = (byte) type.ordinal();
        hash = computeHash();
        this.lastType = (short) type.ordinal();
        this.depth = path.depth;
        assert !toString().isEmpty();
    }

    /**
     * Extends path by one MetaEntry, mirroring how PathIterator splits bytes: a named entry adds
     * its name element, an unnamed one adds its index when the index is >= 0, and the entry's type
     * is then appended.
     */
    public MetaPath(MetaPath path, MetaEntry entry) {
        short type = (short) entry.type.ordinal();
        if (type <= DataType.PATH_TYPE_LOWER_LIMIT || type > DataType.PATH_TYPE_UPPER_LIMIT)
            throw new IllegalArgumentException("MetaPath(MetaPath,MetaEntry): Incorrect type");
        byte[] tmp = null;
        if (entry.name == null) {
            tmp = path.bytes;
            if (entry.index >= 0)
                tmp = appendVarint(path.bytes, entry.index);
        } else {
            // A name that is present must be non-empty; an empty element would encode as the
            // single 0 byte.
            if (entry.name.isEmpty())
                throw new IllegalArgumentException(
                        "MetaPath(MetaPath,MetaEntry): Cannot have null or empty path element");
            tmp = appendString(path.bytes, entry.name);
        }
        bytes = appendVarint(tmp, type);
        hash = computeHash();
        this.depth = (short) (path.depth + (type == DataType.MAP ? 2 : 1));
        this.lastType = type;
        assert !toString().isEmpty();
    }

    /**
     * Used by parse: the text gives neither depth nor last type, so computeDepth derives both by
     * walking the new bytes.
     */
    private MetaPath(byte[] newBytes) {
        this.bytes = newBytes;
        this.hash = computeHash();
        computeDepth();
        assert !toString().isEmpty();
    }

    /**
     * Shares path's byte array and reuses its cached hash, depth and last type, so nothing is
     * recomputed; logBuilder is not carried over.
     */
    private MetaPath(MetaPath path) {
        bytes = path.bytes;
        hash = path.hash;
        depth = path.depth;
        lastType = path.lastType;
        assert !toString().isEmpty();
    }

    /**
     * Returns the backing array itself, not a copy; the cached hash and depth were derived from
     * its contents at construction.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Returns textual representation of this MetaPath. NB: it is unsafe to use this method for
     * enumerating actual fields, since the path may contain escape characters.
     *
     * @return textual representation of this path
     */
    @Override
    public String toString() {
        // Verbose form: names in double quotes, with quotes inside names escaped, type names taken
        // from DataType, and every index shown in parentheses.
        return appendDecoded(new StringBuilder(), bytes, true);
    }

    public String describe(StringBuilder sb) {
        // Same verbose rendering as toString, appended to sb when one is given (a new builder when
        // null); the return value is the builder's whole content, including anything it already
        // held.
        return appendDecoded(sb == null ? new StringBuilder() : sb, bytes, true);
    }

    /**
     * Provide number of depth levels in path. The top field has a depth of 1. A simple object field
     * has a depth of 2.
     *
     * @return depth no. of levels in path.
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Return type of last element.
     *
     * @return type of last element.
     */
    public int getType() {
        return lastType;
    }

    // *****************************
    // Support methods
    // *****************************
    protected static String appendDecoded(StringBuilder sb, byte[] buf, boolean verbose)
            throws PhoenixException {
        // Decodes buf with the phase walk. The non-verbose output writes the type's path code, or
        // its number when that code is a digit, and writes an index only when it is above 0, with
        // no separator; e.g. name a, LIST, index 3 gives a/L3 if LIST's code is 'L', and index 0
        // gives a/L. parsePath reads a missing index as 0, so both forms map back to the same
        // bytes.
        int i = 0;
        int phase = 1;
        while (i < buf.length) {
            switch (phase) {
            case 1:
                String s = new String(readElement(buf, i), StandardCharsets.UTF_8);
                i += elementSize(buf, i);
                if (verbose)
                    sb.append('"');
                if (needsEscape(s, verbose))
                    appendEscaped(sb, s, verbose);
                else
                    sb.append(s);
                if (verbose)
                    sb.append('"');
                phase = 0;
                break;
            case 0:
                sb.append('/');
                int type = readVarint(buf, i);
                i += varintSize(buf, i);
                // DataType.values() is indexed by the stored code, so type codes are enum
                // ordinals.
                char s1 = DataType.values()[type].getPathCode();
                if (verbose)
                    sb.append(DataType.values()[type]);
                else if (s1 >= '0' && s1 <= '9')
                    sb.append(type);
                else
                    sb.append(s1);
                if (type == DataType.LIST || type == DataType.MAP || type == DataType.TUPLE)
                    phase = 2;
                else if (type == DataType.SET || type == DataType.WRAPPER_P
                        || type == DataType.WRAPPER_H || type == DataType.VARIANT)
                    phase = 0;
                else
                    phase = 1;
                break;
            default:
                int index = readVarint(buf, i);
                i += varintSize(buf, i);
                if (verbose)
                    sb.append('(');
                // Non-verbose output leaves index 0 out; verbose output always shows it, e.g. (0).
                if (verbose || index > 0)
                    sb.append(index);
                if (verbose)
                    sb.append(')');
                phase = 0;
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Reports whether any character of s would be escaped, so appendDecoded can append s directly
     * when none would be.
     */
    private static boolean needsEscape(CharSequence s, boolean verbose) {
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (isEscapeChar(ch, verbose))
                return true;
        }
        return false;
    }

    /**
     * Escaped characters: backslash, slash, both braces, everything at or below space (space
     * included) and everything above '~' except « and »; the double quote only in verbose mode,
     * where quotes delimit names.
     */
    private static boolean isEscapeChar(char ch, boolean verbose) {
        boolean escape = false;
        switch (ch) {
        // quote char needs escaping in verbose mode only
        case '"':
            escape = verbose;
            break;
        case '\\':
        case '/':
        case '{':
        case '}':
            escape = true;
            break;
        // opt out the more distinctive unicode characters
        case '«':
        case '»':
            escape = false;
            break;
        default:
            // e.g. tab (0x09), space (0x20) and DEL (0x7F) are escaped; 'A' (0x41) is not.
            escape = ch <= ' ' || ch > '~';
            break;
        }
        return escape;
    }

    /**
     * Copies s into sb, writing each escapable character as a Unicode escape; returns whether any
     * escape was written.
     */
    private static boolean appendEscaped(StringBuilder sb, CharSequence s, boolean verbose) {
        boolean result = false;
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (isEscapeChar(ch, verbose)) {
                appendUnicodeEscape(sb, ch);
                result = true;
            } else
                sb.append(ch);
        }
        return result;
    }

    public static String escape(CharSequence s) {
        StringBuilder result = new StringBuilder();
        // Non-verbose escaping, so double quotes stay as they are; when nothing needed escaping
        // the original text is returned.
        return (appendEscaped(result, s, false) ? result : s).toString();
    }

    public static StringBuilder escapeInto(StringBuilder sb, CharSequence s, boolean verbose) {
        // Appends the escaped form of s to sb and returns sb so calls can be chained.
        appendEscaped(sb, s, verbose);
        return sb;
    }

    public static String unescape(CharSequence s) {

        // Reverses escape: each backslash must be followed by 'u' and exactly four uppercase hex
        // digits, which become one char; other characters are copied. Null input returns null and
        // empty input returns an empty string.
        StringBuilder result;
        if (s == null)
            return null;
        if (s.length() == 0)
            return "";
        result = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            char ch = s.charAt(i++);
            if (ch == '\\') {
                if (s.charAt(i++) != 'u')
                    throw new IllegalArgumentException(String.format(
                            "Character at offset %d in MetaPath is not 'u'", i - 1));
                // After the 'u', i points at the first hex digit, so i + 4 must not pass the end.
                if (i + 4 > s.length())
                    throw new IllegalArgumentException(
                            "Not enough characters at end of string to satisfy Unicode escape sequence");
                // Four hex digits are combined into 16 bits, high nibble first; e.g. digits 002F
                // give 0x2F, a slash.
                ch = (char) (((parseHexDigit(s, i++) << 12))
                        | ((parseHexDigit(s, i++) << 8))
                        | ((parseHexDigit(s, i++) << 4)) | ((parseHexDigit(s, i++) << 0)));
            }
            result.append(ch);
        }
        return result.toString();
    }

    public String joinWith(char delimiter) {
        // Names only, joined by delimiter; types and indices are dropped.
        return joinNames(delimiter, false, 0, null);
    }

    public String joinNames(char delimiter, boolean numericIndices, int indexRange,
            boolean[] hasZeroIndex) {
        // Reset first so a true from an earlier call is not returned.
        if (null != hasZeroIndex)
            hasZeroIndex[0] = false;
        StringBuilder result = new StringBuilder();
        int i = 0;
        int phase = 1;
        while (i < bytes.length) {
            switch (phase) {
            case 1:
                String s = new String(readElement(bytes, i), StandardCharsets.UTF_8);
                i += elementSize(bytes, i);
                // No delimiter before the first name.
                if (result.length() > 0)
                    result.append(delimiter);
                result.append(s);
                phase = 0;
                break;
            case 0:
                int type = readVarint(bytes, i);
                i += varintSize(bytes, i);
                if (type == DataType.LIST || type == DataType.MAP || type == DataType.TUPLE)
                    phase = 2;
                else if (type == DataType.SET || type == DataType.WRAPPER_P
                        || type == DataType.WRAPPER_H || type == DataType.VARIANT)
                    phase = 0;
                else
                    phase = 1;
                break;
            default:
                int index = readVarint(bytes, i);
                if (numericIndices)
                    if (index == 0) {
                        if (null != hasZeroIndex)
                            hasZeroIndex[0] = true;
                    } else {
                        if (indexRange == 0)
                            --index;
                        result.append(delimiter);
                        result.append(index);
                    }
                // The index is skipped even when numericIndices is false, leaving i on the next
                // type.
                i += varintSize(bytes, i);
                phase = 0;
                break;
            }
        }
        return result.toString();
    }

    /**
     * Converts textual representation of path into the byte array.
     *
     * @param s the text to translate
     * @return the byte array of this path
     */
    private static byte[] parsePath(
            CharSequence s) {
        // Runs the phase machine over text: phase 1 reads a name up to the next unescaped '/',
        // decoding Unicode escapes; phase 0 needs a '/' and reads the type as decimal digits or
        // one letter code; phase 2 reads decimal digits as an index, none meaning 0. The text must
        // end right after a type: a/U parses, a/Ub fails because b starts a name that no type
        // closes.
        byte[] result = null;
        int i = 0;
        int phase = 1;
        // True only directly after a type; checked at the end, so a trailing name or index, or
        // empty text, is rejected.
        boolean readType = false;
        StringBuilder sb = new StringBuilder(s.length());
        while (i < s.length())
            switch (phase) {
            case 1:
                /* accumulate element */
                sb.setLength(0);
                while (i < s.length()) {
                    char ch = s.charAt(i);
                    // An unescaped slash ends the name; a slash inside a name has to be written as
                    // an escape.
                    if (ch == '/')
                        break;
                    ++i;
                    if (ch == '\\') {
                        if ((s.charAt(i++)) != 'u')
                            throw new IllegalArgumentException(String.format(
                                    "Character at offset %d in MetaPath is not 'u'", i));
                        if (i + 4 > s.length())
                            throw new IllegalArgumentException(
                                    "Not enough characters at end of string to satisfy Unicode escape sequence");
                        ch = (char) (((parseHexDigit(s, i++) << 12))
                                | ((parseHexDigit(s, i++) << 8))
                                | ((parseHexDigit(s, i++) << 4)) | ((parseHexDigit(s, i++) << 0)));
                    }
                    sb.append(ch);
                }
                // An empty name, e.g. from text that starts with '/', encodes as the single 0
                // byte.
                result = appendString(result, sb);
                phase = 0;
                readType = false;
                break;
            case 0:
                /* expect slash */
                if (s.charAt(i) != '/')
                    throw new IllegalArgumentException(String.format(
                            "Character at offset %d in MetaPath is not slash; MetaPath serialization is malformed",
                            i));
                ++i;
                // type stays 0 when nothing follows the slash, so text ending in a/ ends with type
                // 0.
                int type = 0;
                // Letter codes are accepted only before any digit; once digits have been read, the
                // first non-digit ends the type.
                boolean readNumber = true;
                while (i < s.length()) {
                    char ch = s.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        // e.g. digits 1 then 2 give 1 * 10 + 2 = 12.
                        type = type * 10 + ch - '0';
                        i++;
                        readNumber = false;
                        continue;
                    }
                    if (readNumber)
                        switch (ch) {
                        case 'S':
                            type = DataType.SET;
                            ++i;
                            break;
                        case 'P':
                            type = DataType.WRAPPER_P;
                            ++i;
                            break;
                        case 'H':
                            type = DataType.WRAPPER_H;
                            ++i;
                            break;
                        case 'V':
                            type = DataType.VARIANT;
                            ++i;
                            break;
                        case 'J':
                            type = DataType.NAMED_J;
                            ++i;
                            break;
                        case 'U':
                            type = DataType.STRUCT;
                            ++i;
                            break;
                        case 'L':
                            type = DataType.LIST;
                            ++i;
                            break;
                        case 'M':
                            type = DataType.MAP;
                            ++i;
                            break;
                        case 'T':
                            type = DataType.TUPLE;
                            ++i;
                            break;
                        case 'X':
                            type = DataType.NAMED_X;
                            ++i;
                            break;
                        case '*':
                            type = DataType.ANY_SCALAR;
                            ++i;
                            break;
                        default:
                            throw new IllegalArgumentException(String.format(
                                    "Type at '%c' offset %d in MetaPath is not recognized", ch, i));
                        }
                    // Leaves the loop after one letter, or at the first non-digit that follows
                    // digits.
                    break;
                }
                result = appendVarint(result, type);
                if (type == DataType.LIST || type == DataType.MAP || type == DataType.TUPLE)
                    phase = 2;
                else if (type == DataType.SET || type == DataType.WRAPPER_P
                        || type == DataType.WRAPPER_H || type == DataType.VARIANT)
                    phase = 0;
                else
                    phase = 1;
                readType = true;
                break;
            default:
                /* accumulate index */
                int index = 0;
                while (i < s.length()) {
                    char ch = s.charAt(i);
                    if (ch >= '0' && ch <= '9')
                        index = index * 10 + ch - '0';
                    else
                        break;
                    ++i;
                }
                result = appendVarint(result, index);
                phase = 0;
                readType = false;
                break;
            }
        if (!readType)
            throw new IllegalArgumentException("Path must end with a type");
        return result;
    }

    /**
     * Accepts only 0-9 and uppercase A-F, the digits appendUnicodeEscape writes; lowercase hex is
     * rejected.
     */
    private static int parseHexDigit(CharSequence s, int offset) {
        char ch = s.charAt(offset);
        if (ch >= '0' && ch <= '9')
            return ch - '0';
        if (ch >= 'A' && ch <= 'F')
            return ch - 'A' + 10;
        throw new IllegalArgumentException(String.format(
                "Character at %d is not a hex digit but is U+%04x",
                offset, (int) ch));
    }

    /**
     * Writes a backslash, 'u' and four uppercase hex digits, high nibble first as shift goes 12,
     * 8, 4, 0; e.g. space (0x20) becomes backslash-u0020.
     */
    private static void appendUnicodeEscape(StringBuilder sb, char ch) {
        String s = "\\u";
        sb.append(s);
        int shift = 16;
        while (shift > 0) {
            shift -= 4;
            sb.append("0123456789ABCDEF".charAt(((ch >> shift)) & 0xF));
        }
    }

    // *****************************
    // Compute depth methods
    // *****************************
    private void computeDepth() {
        // Walks the bytes like the decoders, adding 1 per type and 2 per MAP type, and leaves
        // lastType at the last type read. e.g. a, STRUCT, b, MAP, index 0, then one more type
        // gives 1 + 2 + 1 = 4.
        depth = 0;
        int i = 0;
        int phase = 1;
        while (i < bytes.length)
            switch (phase) {
            case 1:
                i += elementSize(bytes, i);
                phase = 0;
                break;
            case 0:
                lastType = (short) readVarint(bytes, i);
                i += varintSize(bytes, i);
                if (lastType == DataType.SET || lastType == DataType.WRAPPER_P
                        || lastType == DataType.WRAPPER_H || lastType == DataType.VARIANT) {
                    phase = 0;
                    depth++;
                } else if (lastType == DataType.LIST || lastType == DataType.TUPLE) {
                    phase = 2;
                    depth++;
                } else if (lastType == DataType.MAP) {
                    phase = 2;
                    depth += 2;
                } else {
                    phase = 1;
                    depth++;
                }
                break;
            default:
                // Index values do not affect depth; only their size is needed to skip them.
                i += varintSize(bytes, i);
                phase = 0;
                break;
            }
    }

    public String toUnquotedString() {
        // Non-verbose form: no quotes around names, quote characters left unescaped, path codes
        // instead of type names, index 0 omitted; it uses the escape, slash and index conventions
        // parsePath reads.
        return appendDecoded(new StringBuilder(), bytes, false);
    }

    public static MetaPath parse(CharSequence s) {
        // Null text returns null; malformed text, including an empty string, raises
        // IllegalArgumentException from parsePath.
        if (s == null)
            return null;
        byte[] b = parsePath(s);
        return new MetaPath(b);
    }

    // *****************************
    // Variable length int methods
    // *****************************

    /**
     * Stores nonnegative integer, value, as variable-length to buf buffer.
     *
     * @param buf   the buffer to append to, may be null
     * @param value the value to store
     * @return the new byte array
     */
    private static byte[] appendVarint(byte[] buf, int value) {
        // Writes big-endian groups of 7 bits, with the high bit set on every byte but the last;
        // the thresholds 0x80, 0x4000, 0x200000 and 0x10000000 choose 1 to 5 bytes. e.g. 300
        // (0x12C) is below 0x4000, so it becomes 0x82 (2 | 0x80) then 0x2C.
        if (value < 0)
            throw new IllegalArgumentException(
                    String.format("Cannot store negative integer %d as variable-length", value));
        if (value < 0x80)
            return concat(buf, (byte) value);
        else if (value < 0x4000)
            return concat(buf, (byte) (((value >> 7)) & 0x7F | 0x80),
                    (byte) (value & 0x7F));
        else if (value < 0x200000)
            return concat(buf, (byte) (((value >> 14)) & 0x7F | 0x80),
                    (byte) (((value) >> 7) & 0x7F | 0x80), (byte) (value & 0x7F));
        else if (value < 0x10000000)
            return concat(buf, (byte) (((value >> 21)) & 0x7F | 0x80),
                    (byte) (((value) >> 14) & 0x7F | 0x80), (byte) (((value) >> 7) & 0x7F | 0x80),
                    (byte) (value & 0x7F));
        else
            return concat(buf, (byte) (((value >> 28)) & 0x7F | 0x80),
                    (byte) (((value) >> 21) & 0x7F | 0x80), (byte) (((value) >> 14) & 0x7F | 0x80),
                    (byte) (((value) >> 7) & 0x7F | 0x80), (byte) (value & 0x7F));
    }

    /**
     * Reads variable length int starting at offset i in the given byte array.
     *
     * @param b byte array to read from
     * @param i offset in b to start from
     * @return the value that was read
     */
    public static int readVarint(byte[] b, int i) {
        // Takes the first 7 bits, then shifts in 7 more while the current byte has its high bit
        // set; for 0x82 0x2C, val is 2, then (2 << 7) | 44 = 300. i must point at the start of a
        // varint.
        int val = (b[i] & 0x7F);
        while ((b[i] & 0x80) > 0) {
            ++i;
            val = ((val << 7) | (b[i] & 0x7F));
        }
        return val;
    }

    /**
     * Returns size of variable length int starting at offset i in the given byte array.
     *
     * @param b byte array to read from
     * @param i offset in b to start from
     * @return the number of bytes the value occupies
     */
    public static int varintSize(byte[] b, int i) {
        // One byte plus one for each byte with its high bit set; 0x82 0x2C gives 2.
        int size = 1;
        while ((b[i] & 0x80) > 0) {
            ++i;
            ++size;
        }
        return size;
    }

    // *****************************
    // Element methods
    // *****************************

    /**
     * Appends newStr to oldArr as a length-prefixed UTF-8 element and returns the new array.
     *
     * @param oldArr old data to append to
     * @param newStr new string to append
     * @return the new byte array
     */
    private static byte[] appendString(byte[] oldArr, CharSequence newStr) {
        // An empty string encodes as a single 0 byte, the same as a zero length prefix;
        // readElement and elementSize treat a 0 byte as an empty name.
        if (newStr.length() == 0)
            return appendVarint(oldArr, 0);
        byte[] utf8 = StringUtils.toUtf8Bytes(newStr);
        // e.g. ab becomes its length 2 then its bytes: 0x02 0x61 0x62.
        return concat(appendVarint(oldArr, utf8.length), utf8);
    }

    /**
     * Reads the key element starting at offset i in this byte array and returns its bytes.
     *
     * @param buf byte array to read from
     * @param i   offset in buf to start from
     * @return the bytes of the key that was read
     */
    public static byte[] readElement(byte[] buf, int i) {
        // Returns a fresh copy of the name bytes, never a view of buf.
        if (buf[i] == 0)
            return new byte[0];
        int size = readVarint(buf, i);
        byte[] result = new byte[size];
        System.arraycopy(buf, i + varintSize(buf, i), result, 0, size);
        return result;
    }

    /**
     * Returns size required to store the key starting at index i in this byte array.
     *
     * @param buf byte array to read from
     * @param i   offset in buf to start from
     * @return the number of bytes the key occupies, including its length prefix
     */
    public static int elementSize(byte[] buf, int i) {
        if (buf[i] == 0)
            return 1;
        // e.g. 0x02 0x61 0x62 gives 1 + 2 = 3 bytes.
        return varintSize(buf, i) + readVarint(buf, i);
    }

    // *****************************
    // Static support methods
    // *****************************
    /**
     * Concatenates oldBuf with newBytes. oldBuf may be null.
     *
     * @param oldBuf   source byte array to be concatenated
     * @param newBytes byte arrays to concatenate at the end
     * @return the new byte array
     */
    private static byte[] concat(byte[] oldBuf, byte... newBytes) {
        // With nothing to add the same array, possibly null, is returned; otherwise a new array is
        // allocated, so each append copies the whole path so far.
        if (newBytes.length == 0)
            return oldBuf;
        if (oldBuf == null) {
            byte[] result = new byte[newBytes.length];
            System.arraycopy(newBytes, 0, result, 0, newBytes.length);
            return result;
        }
        byte[] result = new byte[oldBuf.length + newBytes.length];
        System.arraycopy(oldBuf, 0, result, 0, oldBuf.length);
        System.arraycopy(newBytes, 0, result, oldBuf.length, newBytes.length);
        return result;
    }

    // *****************************
    // Overridden methods
    // *****************************

    /**
     * Returns true if o is a MetaPath and all of its bytes are equal to bytes of this path.
     *
     * @param o the object to compare with
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object o) {
        // Compares bytes only; depth, lastType and logBuilder play no part, which keeps equals in
        // step with hashCode since both come from bytes.
        if (!(o instanceof MetaPath))
            return false;
        byte[] other = ((MetaPath) o).bytes;
        if (this.bytes.length != other.length)
            return false;
        for (int i = 0; i < this.bytes.length; ++i)
            if (this.bytes[i] != other[i])
                return false;
        return true;
    }

    /**
     * Returns true if both paths are the same, including possible nulls.
     *
     * @param a first MetaPath to compare
     * @param b second MetaPath to compare
     * @return true if MetaPaths are equal
     */
    public static boolean sameAs(MetaPath a, MetaPath b) {
        // Null-tolerant: two nulls are equal, one null against a path is not.
        return a == b || a != null && a.equals(b);
    }

    /**
     * Returns true if this path starts with prefixTablePath
     *
     * @param prefixTablePath the prefix to check against
     * @return true if this path starts with the prefix
     */
    public boolean startsWith(MetaPath prefixTablePath) {
        // Byte-wise prefix test; a path equal to the prefix matches, so every path starts with
        // itself. A null prefix is rejected.
        if (prefixTablePath == null)
            throw new IllegalArgumentException("Table path of null matches every field");
        byte[] other = prefixTablePath.bytes;
        if (other.length > this.bytes.length)
            return false;
        for (int i = 0; i < other.length; ++i)
            if (other[i] != this.bytes[i])
                return false;
        return true;
    }

    /**
     * Returns true if the bytes of this path matches the given bytes up to length
     *
     * @param bytes  the bytes to compare with
     * @param length length of comparison
     * @return true if the first length bytes match
     */
    public boolean matchesPrefix(byte[] bytes, int length) {
        // Compares the first length bytes of the given array with this path; false when the array
        // is null or either is shorter than length, true when length is 0.
        if (bytes == null || this.bytes.length < length || bytes.length < length)
            return false;
        for (int i = 0; i < length; ++i)
            if (bytes[i] != this.bytes[i])
                return false;
        return true;
    }

    public int compareBytes(MetaPath obj) {
        // Lexicographic order over signed bytes, then shorter first. Since Java bytes are signed,
        // 0x82 counts as -126 and sorts before 0x41 (65), so varint continuation bytes and
        // non-ASCII UTF-8 sort below ASCII; a proper prefix sorts before any longer path.
        byte[] otherBytes = obj.bytes;
        int len = Math.min(bytes.length, otherBytes.length);
        for (int c = 0; c < len; c++) {
            byte myByte = bytes[c];
            byte otherByte = otherBytes[c];
            if (myByte != otherByte)
                return myByte - otherByte;
        }
        return bytes.length - otherBytes.length;
    }

    /**
     * Returns a hash code for this path.
     *
     * @return hash code value for this path
     */
    private int computeHash() {
        // Polynomial hash over unsigned byte values starting from 0; e.g. bytes 0x01 0x61 give 31
        // * 1 + 97 = 128.
        int result = 0;
        for (int i = 0, len = bytes.length; i < len; i++)
            result = (31 * result + (((int) bytes[i]) & 0xff));
        return result;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return hash;
    }

    /**
     * Returns a copy of this path that shares its byte array.
     *
     * @return new MetaPath instance that contains all elements of this path
     */
    public MetaPath copy() {
        return new MetaPath(this);
    }

    public AbstractMetaField resolve(MetaObject owner, boolean as_t) {
        // Looks up the first name in owner. A one-step path returns that field as it is, even
        // null, without checking its type; a longer path needs the field's own path type to equal
        // the encoded first type and then descends through resolveFrom, otherwise null is
        // returned.
        String key = new String(readElement(bytes, 0), StandardCharsets.UTF_8);
        int i = elementSize(bytes, 0);
        int phase = readVarint(bytes, i);
        i += varintSize(bytes, i);
        AbstractMetaField result = owner.getField(key);
        if (i == bytes.length)
            return result;
        if (result != null && result.getMetaPath().getType() == phase)
            return resolveFrom(result, phase, i);
        return null;
    }

    private AbstractMetaField resolveFrom(AbstractMetaField result, int phase, int i) {
        // Descends one step per container type. On entry i points just past the type in phase;
        // each branch reads that step's data, picks the member, and reads the next type, which the
        // loop update then skips. e.g. a, MAP, 1, STRUCT, b, T: member 1 of a, then member b of
        // it, and i ends at the end of bytes.
        AbstractMetaField originalField = result;
        try {
            // each step consumes the type that follows the step's data
            for (; i < bytes.length && result != null; i += varintSize(bytes, i)) {
                if (phase == DataType.SET) {
                    result = ((MetaComplexField) result).getMember(0);
                    phase = readVarint(bytes, i);
                } else if (phase == DataType.LIST) {
                    // A LIST step always resolves to member 0; the stored index is skipped, not
                    // used.
                    i += varintSize(bytes, i);
                    result = ((MetaComplexField) result).getMember(0);
                    phase = readVarint(bytes, i);
                } else if (phase == DataType.MAP || phase == DataType.TUPLE) {
                    int index = readVarint(bytes, i);
                    i += varintSize(bytes, i);
                    result = ((MetaComplexField) result).getMember(index);
                    phase = readVarint(bytes, i);
                } else if (phase == DataType.STRUCT) {
                    String memberName = new String(readElement(bytes, i), StandardCharsets.UTF_8);
                    i += elementSize(bytes, i);
                    result = ((MetaComplexField) result).getMember(memberName);
                    phase = readVarint(bytes, i);
                } else if (phase == DataType.VARIANT) {
                    phase = readVarint(bytes, i);
                    // ck is the complex kind sought; null when the wanted type is past
                    // LAST_COMPLEX_TYPE.
                    ComplexKind ck = phase > DataType.LAST_COMPLEX_TYPE ? null
                            : ComplexKind.fromOrdinal(phase);
                    // Takes the first child that fits: any non-complex child for ANY_SCALAR,
                    // otherwise a complex child of kind ck. When none fits, result stays the
                    // variant itself.
                    for (Object child : ((MetaComplexField) result).children()) {
                        AbstractMetaField next = (AbstractMetaField) child;
                        if (phase == DataType.ANY_SCALAR) {
                            if (!next.isComplex()) {
                                result = next;
                                break;
                            }
                        } else if (next.isComplex()) {
                            if (((MetaComplexField) next).kind == ck) {
                                result = next;
                                break;
                            }
                        }
                    }
                } else {
                    // Any other type at this point, WRAPPER_P and WRAPPER_H included, ends the
                    // walk with IllegalArgumentException, naming the owner and the verbose path.
                    MetaObject ownerObject = result != null ? result.getOwner() : null;
                    final String parentName = ownerObject == null ? "<null>"
                            : ownerObject.toString();
                    StringBuilder sbTrace = new StringBuilder();
                    // The exception thrown here is caught just below and replaced by one whose
                    // message ends with the first message; an exception from describe is wrapped
                    // the same way.
                    try {
                        describe(sbTrace);
                        throw new IllegalArgumentException(String.format(
                                "Path at offset %d is inconsistent for %s.%s", i, parentName,
                                sbTrace.toString()));
                    } catch (Exception e) {
                        throw new IllegalArgumentException(String.format(
                                "Path at offset %d is inconsistent for %s.%s... %s", i, parentName,
                                sbTrace.toString(), e.getMessage(), e));
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {

            // An IndexOutOfBoundsException, from reading past the end of bytes or from a member
            // lookup, is not rethrown: it is logged as a warning when a logBuilder is set, and the
            // lookup yields null.
            if (logBuilder != null && logBuilder.isWarningLoggable()) {

                logBuilder.startLogMessage();
                logBuilder.addLogPair("type", phase);
                logBuilder.addLogPair("offset", i);
                logBuilder.addLogPair("originalField",
                        originalField == null ? "null" : originalField.getName());
                logBuilder.addText(
                        "MetaMapBuilder: IndexOutOfBoundsException trying to find MetaField for MetaPath ");
                logBuilder.log(Level.WARNING, "MetaMapBuilder");
            }
            result = null;
        }

        return result;
    }

    public boolean containsType(int containsType) {
        // Reports whether any type varint equals containsType, returning at the first match; names
        // and indices are skipped by size, so a name byte or index value equal to the code never
        // matches.
        boolean result = false;
        int i = 0;
        int phase = 1;
        while (i < bytes.length)
            switch (phase) {
            case 1:
                i += elementSize(bytes, i);
                phase = 0;
                break;
            case 0:
                int foundType = readVarint(bytes, i);
                if (foundType == containsType)
                    return true;
                i += varintSize(bytes, i);
                if (foundType == DataType.LIST || foundType == DataType.MAP
                        || foundType == DataType.TUPLE)
                    phase = 2;
                else if (foundType == DataType.SET || foundType == DataType.WRAPPER_P
                        || foundType == DataType.WRAPPER_H || foundType == DataType.VARIANT)
                    phase = 0;
                else
                    phase = 1;
                break;
            default:
                i += varintSize(bytes, i);
                phase = 0;
                break;
            }
        return result;
    }

    public MetaPath.MetaEntry[] toArray() {
        // Collects the entries produced by iterator, one per type varint.
        List<MetaEntry> entries = new ArrayList<MetaEntry>();
        for (MetaEntry entry : this) {
            entries.add(entry);
        }
        return entries.toArray(new MetaPath.MetaEntry[entries.size()]);
    }

    @Override
    public Iterator<MetaEntry> iterator() {
        // Starts at offset 0 in phase 1, with Row as the previous type of the first entry.
        return new PathIterator(this, null);
    }

    public int countElements() {
        // Counts type varints, which equals the number of entries iteration yields; e.g. a, LIST,
        // index 2, STRUCT counts 2.
        int result = 0;
        int i = 0;
        int phase = 1;
        while (i < bytes.length)
            switch (phase) {
            case 1:
                i += elementSize(bytes, i);
                phase = 0;
                break;
            case 0:
                int type = readVarint(bytes, i);
                i += varintSize(bytes, i);
                if (type == DataType.LIST || type == DataType.MAP || type == DataType.TUPLE)
                    phase = 2;
                else if (type == DataType.SET || type == DataType.WRAPPER_P
                        || type == DataType.WRAPPER_H || type == DataType.VARIANT)
                    phase = 0;
                else
                    phase = 1;
                ++result;
                break;
            default:
                i += varintSize(bytes, i);
                phase = 0;
                break;
            }
        return result;
    }

    public Iterator<MetaEntry> continueFrom(Iterator<MetaEntry> entry) {
        // Resumes at another iterator's offset, phase and last type, but over this path's bytes;
        // entry must be a PathIterator, and its offset only makes sense if this path's bytes begin
        // with the bytes that iterator already consumed.
        return new PathIterator(this, (PathIterator) entry);
    }

    /**
     * One step of a path as PathIterator yields it: its type, the raw name bytes or null, the
     * index read before the type or -1, and the previous entry's type.
     */
    public static class MetaEntry {

        public final DataType type;
        /**
         * Raw name bytes, or null for a step without a name, such as one after SET or after an
         * indexed container.
         */
        public final byte[] data;
        public final int index;
        /**
         * Type of the entry before this one; Row for the first entry of a fresh iteration.
         */
        public final DataType prevType;
        public final String name;

        private MetaEntry(DataType type, byte[] data, int index, DataType prevType) {
            super();
            this.type = type;
            this.data = data;
            this.index = index;
            this.prevType = prevType;
            // name is decoded from data once, as UTF-8.
            this.name = data == null ? null : new String(data, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            // Prints name:type, or index:type for an unnamed entry, with -1 when no index was
            // read.
            StringBuilder result = new StringBuilder();
            if (data == null)
                result.append(index);
            else
                result.append(name);
            return result.append(':').append(type).toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MetaEntry))
                return false;
            MetaEntry other = (MetaEntry) obj;
            // prevType and name take no part: name follows from data, and two entries with the
            // same step but different predecessors count as equal.
            return type == other.type && index == other.index
                    && Arrays.equals(data, other.data);
        }

        @Override
        public int hashCode() {
            // For index -1, Integer.reverse(-1) is -1, so the OR is all ones and the hash depends
            // on type alone; equal entries still hash alike because name is derived from data.
            return (type.ordinal()
                    ^ (Integer.reverse(index) | (data == null ? 0 : name.hashCode())));
        }
    }

    /**
     * Decodes bytes one entry at a time; its state is the byte offset, the phase expected next and
     * the type of the entry just returned. The array is shared with the path, not copied.
     */
    private static class PathIterator implements Cloneable, Iterator {

        private final byte[] bytes;
        private int offset;
        private int phase;
        private DataType lastType;

        private PathIterator(MetaPath path, PathIterator fromIterator) {
            bytes = path.bytes;
            // A resumed iterator takes over the other's position exactly and re-reads nothing.
            offset = fromIterator == null ? 0 : fromIterator.offset;
            phase = fromIterator == null ? 1 : fromIterator.phase;
            lastType = fromIterator == null ? DataType.Row : fromIterator.lastType;
        }

        /**
         * Independent copy: advancing one does not move the other, though both read the same
         * bytes.
         */
        private PathIterator(PathIterator orig) {
            super();
            this.bytes = orig.bytes;
            this.offset = orig.offset;
            this.phase = orig.phase;
            this.lastType = orig.lastType;
        }

        @Override
        public boolean hasNext() {
            // True while bytes remain; for a path ending in a type, each remaining stretch yields
            // one more entry.
            return offset < bytes.length;
        }

        public PathIterator copy() {
            return new PathIterator(this);
        }

        public MetaEntry nextEntry() {
            // Reads a name or index when the phase calls for one, then the type, and returns on
            // that type. data and index start as null and -1 on each call, so values from the
            // previous entry never carry over.
            if (offset >= bytes.length)
                throw new NoSuchElementException();
            int index = -1;
            byte[] data = null;
            while (offset < bytes.length)
                switch (phase) {
                case 1:
                    data = readElement(bytes, offset);
                    offset += elementSize(bytes, offset);
                    phase = 0;
                    break;
                case 0:
                    int type = readVarint(bytes, offset);
                    offset += varintSize(bytes, offset);
                    if (type == DataType.LIST || type == DataType.MAP || type == DataType.TUPLE)
                        phase = 2;
                    else if (type == DataType.SET || type == DataType.WRAPPER_P
                            || type == DataType.WRAPPER_H || type == DataType.VARIANT)
                        phase = 0;
                    else
                        phase = 1;
                    // Type codes are DataType ordinals.
                    DataType dTyp = DataType.values()[type];
                    MetaEntry result = new MetaEntry(dTyp, data, index, lastType);
                    lastType = dTyp;
                    return result;
                default:
                    index = readVarint(bytes, offset);
                    offset += varintSize(bytes, offset);
                    phase = 0;
                    break;
                }
            // Reached only when the bytes end before a type, after a trailing name or index.
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove");
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            // Returns a fresh PathIterator through copy instead of Object.clone, so no
            // CloneNotSupportedException arises here.
            return copy();
        }

        @Override
        public Object next() {
            return nextEntry();
        }
    }

    public void setLogBuilder(LogBuilder logBuilder) {
        // Only resolveFrom reads it, for warnings on out-of-range lookups; paths made by copy or
        // clone do not inherit it.
        this.logBuilder = logBuilder;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shares the bytes just as copy does; logBuilder is not copied.
        return copy();
    }

    @Override
    public int compareTo(Object obj) {
        // Orders by compareBytes; obj must be a MetaPath or the cast throws ClassCastException.
        return compareBytes((MetaPath) obj);
    }
}

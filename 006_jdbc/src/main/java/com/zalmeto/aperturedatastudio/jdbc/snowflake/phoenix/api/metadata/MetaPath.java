/*
 * Encodes a typed path through nested column metadata as a compact byte array, and parses,
 * formats, compares and resolves such paths. The bytes alternate a length-prefixed UTF-8 field
 * name with a variable-length type ordinal. A list, map or tuple type is followed by an index. A
 * set, position, hierarchy or variant type is followed directly by another type, and any other
 * type by the next field name. The scanners format, buildDelimited, parseBytes, computeDepth,
 * containsType, countElements and the nested iterator all walk this grammar with the same
 * three-state machine, starting in the field-name state. No instance writes its bytes after
 * construction, so the hash is computed once and equality, ordering and prefix tests work on raw
 * bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

/**
 * Holds one path; bytes is the only real content, and hash, depth and type are all derived from it
 * during construction. compareTo takes a raw Object and casts it.
 */
public class MetaPath implements Cloneable, Comparable, Iterable<MetaPath.MetaEntry>
{
    /**
     * Encoded path: each field name is a varint length followed by UTF-8, and each type or index
     * is a varint. The array is shared by copies and returned by getBytes, so it must not be
     * written after construction, or the cached hash and equality go stale.
     */
    private final byte []bytes;
    /**
     * Cached polynomial hash of bytes from computeHash, so hashCode never rescans the array.
     */
    private final int hash;
    /**
     * Number of type steps in the path, where a map step counts as two. For example, a name typed
     * as map, then an index, then a simple type gives 2 + 1 = 3.
     */
    private short depth;
    /**
     * Ordinal of the last type in the path.
     */
    private short type;

    /**
     * Starts a new path with a single named step.
     */
    public MetaPath(String entry, int t)
    {
        // Row, anything at or below it, and anything above varCharIgnoreCaseAliasOrdinal are
        // refused, so a path built by these constructors never holds Row. The iterator uses Row as
        // the previousType of the first entry.
        if (t <= ColumnType.rowOrdinal || t > ColumnType.varCharIgnoreCaseAliasOrdinal)
        {
            throw new IllegalArgumentException("MetaPath(String,int): Incorrect type");
        }

        // Rejects null and empty names; otherwise the encoder would store an empty name as a
        // single zero byte.
        if (entry == null || entry.length() == 0)
        {
            throw new IllegalArgumentException("MetaPath(String,int): Cannot have null or empty path element");
        }

        // Encodes the name, then the type. For example, name "ab" with type ordinal t gives the
        // bytes 2, 'a', 'b', t.
        this.bytes = appendVarInt(appendEncodedString(null, entry), t);
        // The hash is taken only after bytes is assigned, because computeHash reads that field.
        this.hash = computeHash();
        // A map step counts as two levels, which matches what computeDepth produces for the same
        // bytes.
        this.depth = (short)(t == ColumnType.mapOrdinal ? 2 : 1);
        this.type = (short)t;

        // With assertions on, this runs format over the new bytes, so bytes that break the grammar
        // fail here rather than at a later use.
        assert !this.toString().isEmpty();
    }

    /**
     * Appends a field name and its type to the parent's bytes. The result follows the grammar only
     * when the parent's last type is one after which scanners expect a field name, that is, not
     * list, map, tuple, set, position, hierarchy or variant.
     */
    public MetaPath(MetaPath parent, String entry, int t)
    {
        if (t <= ColumnType.rowOrdinal || t > ColumnType.varCharIgnoreCaseAliasOrdinal)
        {
            throw new IllegalArgumentException("MetaPath(MetaPath,String,int): Incorrect type");
        }

        if (entry == null || entry.length() == 0)
        {
            throw new IllegalArgumentException("MetaPath(MetaPath,String,int): Cannot have null or empty path element");
        }

        // concat builds a new array, so parent.bytes is left as it is.
        this.bytes = appendVarInt(appendEncodedString(parent.bytes, entry), t);
        this.hash = computeHash();
        // Depth adds this step's count to the parent's depth.
        this.depth = (short)(parent.depth + (t == ColumnType.mapOrdinal ? 2 : 1));
        this.type = (short)t;

        assert !this.toString().isEmpty();
    }

    /**
     * Appends an index and then a type, or only a type when arrayIndex is negative. The negative
     * form fits a parent whose last type is set, position, hierarchy or variant, where no index is
     * stored; the other form fits a list, map or tuple parent.
     */
    public MetaPath(MetaPath parent, int arrayIndex, int t)
    {
        if (t <= ColumnType.rowOrdinal || t > ColumnType.varCharIgnoreCaseAliasOrdinal)
        {
            throw new IllegalArgumentException("MetaPath(MetaPath,int,int): Incorrect type");
        }

        byte []b = parent.bytes;
        if (arrayIndex >= 0)
        {
            // For example, index 300 is stored as 0x82 then 0x2C; see appendVarInt.
            b = appendVarInt(parent.bytes, arrayIndex);
        }

        this.bytes = appendVarInt(b, t);
        this.hash = computeHash();
        this.depth = (short)(parent.depth + (t == ColumnType.mapOrdinal ? 2 : 1));
        this.type = (short)t;

        assert !this.toString().isEmpty();
    }

    /**
     * Rebases fullPath: the first oldContext.bytes.length bytes of fullPath are replaced by
     * newContext's bytes and the rest are kept. Only the length of oldContext is used, so fullPath
     * must actually begin with it. Depth and type are copied from fullPath unchanged.
     */
    public MetaPath(MetaPath oldContext, MetaPath newContext, MetaPath fullPath)
    {
        // For example, old length 4, new length 6 and full length 10 give 12 bytes: 6 from
        // newContext, then fullPath bytes 4 to 9.
        this.bytes = new byte[fullPath.bytes.length - oldContext.bytes.length + newContext.bytes.length];
        System.arraycopy(newContext.bytes, 0, this.bytes, 0, newContext.bytes.length);
        System.arraycopy(fullPath.bytes, oldContext.bytes.length, this.bytes, newContext.bytes.length, fullPath.bytes.length - oldContext.bytes.length);
        this.hash = computeHash();
        this.depth = fullPath.depth;
        this.type = fullPath.type;

        assert !this.toString().isEmpty();
    }

    /**
     * Copies the parent and overwrites its final byte with the new type's ordinal, retyping the
     * last step. This lands exactly on the last type only when both the old and the new type
     * encode as a single varint byte, meaning ordinals below 128.
     */
    public MetaPath(MetaPath parent, ColumnType type)
    {
        if (type.ordinal() > ColumnType.rowOrdinal && type.ordinal() > ColumnType.varCharIgnoreCaseAliasOrdinal)
        {
            throw new IllegalArgumentException("MetaPath(String,PxSqlType): Incorrect type");
        }

        this.bytes = new byte[parent.bytes.length];
        // Copies all bytes but the last, which is written next.
        System.arraycopy(parent.bytes, 0, this.bytes, 0, this.bytes.length - 1);
        this.bytes[this.bytes.length - 1] = (byte)type.ordinal();
        this.hash = computeHash();
        this.type = (short)type.ordinal();
        // Depth is taken from the parent unchanged.
        this.depth = parent.depth;

        assert !this.toString().isEmpty();
    }

    /**
     * Rebuilds one step from an iterator entry. When stringValue is set it appends a name;
     * otherwise it appends an index when index is non-negative; otherwise it appends only the
     * type. These are the three shapes that nextEntry yields.
     */
    public MetaPath(MetaPath parent, MetaEntry entry)
    {
        if (entry.type.ordinal() <= ColumnType.rowOrdinal || entry.type.ordinal() > ColumnType.varCharIgnoreCaseAliasOrdinal)
        {
            throw new IllegalArgumentException("MetaPath(MetaPath,MetaEntry): Incorrect type");
        }
        byte []b;
        if (entry.stringValue == null)
        {
            b = parent.bytes;
            if (entry.index >= 0)
            {
                b = appendVarInt(parent.bytes, entry.index);
            }
        }
        else
        {
            // A name that is present but empty is refused, as in the String constructors.
            if (entry.stringValue.isEmpty())
            {
                throw new IllegalArgumentException("MetaPath(MetaPath,MetaEntry): Cannot have null or empty path element");
            }
            b = appendEncodedString(parent.bytes, entry.stringValue);
        }

        this.bytes = appendVarInt(b, entry.type.ordinal());
        this.hash = computeHash();
        this.depth = (short)(parent.depth + (entry.type.ordinal() == ColumnType.mapOrdinal ? 2 : 1));
        this.type = (short)entry.type.ordinal();

        assert !this.toString().isEmpty();
    }

    /**
     * Used by parse. bytes comes fresh from parseBytes and belongs to this instance alone;
     * computeDepth fills in both depth and type by scanning it.
     */
    private MetaPath(byte []bytes)
    {
        this.bytes = bytes;
        this.hash = computeHash();
        computeDepth();

        assert !this.toString().isEmpty();
    }

    /**
     * Copy another MetaPath.
     * @param from Path to copy from
     */
    private MetaPath(MetaPath from)
    {
        // The array is shared, not copied; this relies on no instance writing to its bytes after
        // construction.
        this.bytes = from.bytes;
        this.hash = from.hash;
        this.depth = from.depth;
        this.type = from.type;

        assert !this.toString().isEmpty();
    }

    /**
     * Returns the internal array itself; callers must not modify it, because the hash and equality
     * depend on its content.
     */
    public byte []getBytes()
    {
        return this.bytes;
    }

    @Override
    public String toString()
    {
        // Formatted form: names and type names are quoted, and indexes appear in parentheses.
        return format(new StringBuilder(), this.bytes, true);
    }

    public String toString(StringBuilder work)
    {
        // A null work buffer is replaced with a new one. A buffer that is passed in is appended
        // to, not cleared, so its earlier content appears in the returned string.
        return format(work == null ? new StringBuilder() : work, this.bytes, true);
    }

    public int getDepth()
    {
        return depth;
    }

    public int getType()
    {
        return type;
    }

    /**
     * Walks the grammar from the field-name state, appending each name, type and index. With
     * formatted true, names are quoted and escaped including the double quote, types use
     * ColumnType's string form, and every index is written in parentheses. With formatted false,
     * names are escaped but unquoted, types use their char code (or the ordinal when that code is
     * a digit), and an index of 0 is left out.
     */
    protected static String format(StringBuilder output, byte []path, boolean formatted)
            throws PhoenixException
    {
        // The same three state constants recur in every scanner here; the state says what the next
        // bytes hold.
        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        int pos = 0;
        while (pos < path.length)
        {
            switch (state)
            {
                case stateFieldName:
                    // readBytes decodes the name after its length prefix; elementSize then skips
                    // the prefix plus the content.
                    String name = new String(readBytes(path, pos), StandardCharsets.UTF_8);
                    pos += elementSize(path, pos);
                    if (formatted)
                    {
                        output.append('"');
                    }
                    // Checking first lets a name that needs no escaping be appended in a single
                    // call.
                    if (containsEscapable(name, formatted))
                    {
                        appendEscaped(output, name, formatted);
                    }
                    else
                    {
                        output.append(name);
                    }
                    if (formatted)
                    {
                        output.append('"');
                    }
                    state = stateStart;
                    break;

                case stateStart:
                    output.append('/');
                    int type = readVarInt(path, pos);
                    pos += varIntSize(path, pos);

                    // A type ordinal outside ColumnType.values() throws
                    // ArrayIndexOutOfBoundsException here.
                    char c = ColumnType.values()[type].getCharCode();
                    if (formatted)
                    {
                        output.append(ColumnType.values()[type]);
                    }
                    else if (c >= '0' && c <= '9')
                    {
                        // parseBytes reads digits after a slash as a decimal ordinal, so a digit
                        // char code would come back as a different type; writing the ordinal
                        // itself parses back to the same type.
                        output.append(type);
                    }
                    else
                    {
                        output.append(c);
                    }

                    // Chooses the next state after a type. List, map and tuple carry an index;
                    // set, position, hierarchy and variant are followed straight by another type;
                    // all other types are followed by a field name.
                    if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                    }
                    else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                    }
                    else
                    {
                        state = stateFieldName;
                    }
                    break;

                case stateConstructor:
                default:
                    int arrayIndex = readVarInt(path, pos);
                    pos += varIntSize(path, pos);
                    if (formatted)
                    {
                        output.append('(');
                    }
                    // In unformatted output an index of 0 writes nothing. parseBytes reads an
                    // empty digit run as 0, so the value still survives a round trip.
                    if (formatted || arrayIndex > 0)
                    {
                        output.append(arrayIndex);
                    }
                    if (formatted)
                    {
                        output.append(')');
                    }
                    state = stateStart;
                    break;
            }
        }

        return output.toString();
    }

    /**
     * This determines whether a value contains characters we wish to escape.
     * @param value Some string to check for characters we need to escape
     * @param formatted if true, the double quote is escaped as well
     * @return true if the value contains any character that must be escaped, false otherwise
     */
    private static boolean containsEscapable(CharSequence value, boolean formatted)
    {
        for (int i = 0, len = value.length(); i < len; ++i)
        {
            if (needsEscape(value.charAt(i), formatted))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * This determines whether a particular character must be escaped.
     * Path punctuation, white space, control characters and non-ASCII characters (except « and ») are escaped;
     * the double quote is escaped only when formatted.
     */
    private static boolean needsEscape(char c, boolean formatted)
    {
        switch (c)
        {
            case '{':
            case '}':
            case '/':
            case '\\':
                return true;

            case 171:  // «
            case 187:  // »
                return false;

            case '"':
                return formatted;

            default:
                // For example, space (0x20), tab and DEL (0x7F) are escaped, '~' (0x7E) is not,
                // and 'é' (0xE9) is.
                return c <= 0x20 || c > 0x7e;
        }
    }

    /**
     * Copies all characters from one CharSequence to another.
     * If any characters are escaped, the result is marked as needing escaping (return value of true), but
     * it is not altered afterwards.
     * @param to This is updated with the content of from, with all escapable characters written as escape sequences
     * @param from Some string to that may contain characters we need to escape
     * @param formatted If true, the double quote is escaped as well
     * @return true if any escaping was necessary, false otherwise
     */
    private static boolean appendEscaped(StringBuilder to, CharSequence from, boolean formatted)
    {
        boolean escaped = false;
        for (int i = 0, len = from.length(); i < len; ++i)
        {
            char c = from.charAt(i);

            if (needsEscape(c, formatted))
            {
                // Each escaped character becomes a backslash, the letter u and four uppercase hex
                // digits. For example, '/' becomes 002F after the u.
                appendUnicodeEscape(to, c);
                escaped = true;
            }
            else
            {
                to.append(c);
            }
        }
        return escaped;
    }

    /**
     * Escape a string being inserted into a MetaPath.
     * @param from Some string to that may contain characters we need to escape
     * @return from if it contains no escapable characters, otherwise the escaped version of from
     */
    public static String escape(CharSequence from)
    {
        StringBuilder to = new StringBuilder();
        // With formatted false the double quote passes through unescaped. If nothing needed
        // escaping, from itself is returned and the built copy is discarded.
        return (appendEscaped(to, from, false) ? to : from).toString();
    }

    /**
     * Escape a string being inserted into a MetaPath.
     * @param to This is updated with the content of from, with all escapable characters written as escape sequences
     * @param from Some string to that may contain characters we need to escape
     * @param formatted If true, the double quote is escaped as well
     * @return to
     */
    public static StringBuilder escapeTo(StringBuilder to, CharSequence from, boolean formatted)
    {
        appendEscaped(to, from, formatted);
        return to;
    }

    /**
     * Reverses appendEscaped. Every backslash must be followed by the letter u and four hex
     * digits, and only 0-9 and uppercase A-F are accepted, so lowercase hex throws. Null gives
     * null and empty gives empty.
     */
    public static String unescape(CharSequence from)
    {
        if (from == null)
        {
            return null;
        }
        if (from.length() == 0)
        {
            return "";
        }
        StringBuilder to = new StringBuilder();
        int i = 0;
        while (i < from.length())
        {
            char c = from.charAt(i++);
            if (c == '\\')
            {
                c = from.charAt(i++);
                if (c != 'u')
                {
                    throw new IllegalArgumentException(String.format("Character at offset %d in MetaPath is not 'u'", i - 1));
                }
                // Checks that four characters remain after the u before decoding them.
                if (i + 4 > from.length())
                {
                    throw new IllegalArgumentException("Not enough characters at end of string to satisfy Unicode escape sequence");
                }
                // Combines the four hex digits from high to low; for example, 00E9 gives the
                // character 0xE9.
                c = (char) ((hexDigitValue(from, i++) << 12) | (hexDigitValue(from, i++) << 8) | (hexDigitValue(from, i++) << 4) | hexDigitValue(from, i++));
            }
            to.append(c);
        }
        return to.toString();
    }


    /**
     * Joins only the field names with delimiter. Types and indexes are left out, and names are not
     * escaped.
     */
    public String toDelimitedString(char delimiter)
    {
        return buildDelimited(delimiter, false, 0, null);
    }

    /**
     * Format the columns of a path, building a delimited string of the field names.
     * @param delimiter The character or delimiter to use to separate columns
     * @param mergeArrays If true, array indices are appended as delimited items after their field names; otherwise they are left out
     * @param arrayIndexOffset If 0, appended array indices are lowered by one; otherwise they are written as stored
     * @param sublistSeen If non-null, an array of one element.  the element is set to true if a sublist with no elements was seen.
     * @return The formatted string containing the field names and, when merging, the array indices, separated by delimiter
     */
    public String buildDelimited(char delimiter,
                                 boolean mergeArrays,
                                 int arrayIndexOffset,
                                 boolean []sublistSeen)
    {
        // The flag is reset first, so an array that is reused reports only what this call sees.
        if (null != sublistSeen)
        {
            sublistSeen[0] = false;
        }
        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        StringBuilder output = new StringBuilder();

        int pos = 0;
        while (pos < this.bytes.length)
        {
            switch (state)
            {
                case stateFieldName:
                    String name = new String(readBytes(this.bytes, pos), StandardCharsets.UTF_8);
                    pos += elementSize(this.bytes, pos);
                    if (output.length() > 0)
                    {
                        output.append(delimiter);
                    }
                    output.append(name);
                    state = stateStart;
                    break;

                case stateStart:
                    int type = readVarInt(this.bytes, pos);
                    pos += varIntSize(this.bytes, pos);

                    if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                    }
                    else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                    }
                    else
                    {
                        state = stateFieldName;
                    }
                    break;

                case stateConstructor:
                default:
                    int arrayIndex = readVarInt(this.bytes, pos);

                    // Index 0 counts as an empty sublist: it sets the flag and appends nothing.
                    // Any other index is appended, lowered by one when arrayIndexOffset is 0. For
                    // example, with '.' and offset 0, name a, list, index 3, then a type followed
                    // by name b, gives a.2.b.
                    if (mergeArrays)
                    {
                        if (arrayIndex == 0)
                        {
                            if (null != sublistSeen)
                            {
                                sublistSeen[0] = true;
                            }
                        }
                        else
                        {
                            if (0 == arrayIndexOffset)
                            {
                                arrayIndex--;
                            }
                            output.append(delimiter);
                            output.append(arrayIndex);
                        }
                    }

                    // The index is skipped whether or not it was appended.
                    pos += varIntSize(this.bytes, pos);
                    state = stateStart;
                    break;
            }
        }

        return output.toString();
    }

    private static byte[] parseBytes(CharSequence path)
    {
        byte[] b = null;

        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        // Set only after a type has been read, so input that ends on a name or an index is refused
        // below.
        boolean terminatedRightly = false;
        int pos = 0;

        // Buffer reused for each decoded field name.
        StringBuilder ucase = new StringBuilder(path.length());
        while (pos < path.length())
        {
            switch (state)
            {
                case stateStart:
                    if (path.charAt(pos) != '/')
                    {
                        throw new IllegalArgumentException(String.format("Character at offset %d in MetaPath is not slash; MetaPath serialization is malformed", pos));
                    }

                    // Skips the slash.
                    ++pos;
                    int type = 0;
                    // isOrdinal stays true until a digit is read; after that a letter ends the
                    // type instead of being read as a code.
                    boolean isOrdinal = true;

                    while (pos < path.length())
                    {
                        char c = path.charAt(pos);
                        // Digits build a decimal ordinal (for example, "12" gives 12), and only
                        // digits keep this loop going.
                        if (c >= '0' && c <= '9')
                        {
                            type = type * 10 + c - '0';
                            ++pos;
                            isOrdinal = false;
                            continue;
                        }
                        else if (isOrdinal)
                        {
                            switch (c)
                            {
                                case '*':
                                    type = ColumnType.simpleOrdinal;
                                    break;

                                case 'H':
                                    type = ColumnType.hierarchyOrdinal;
                                    break;

                                case 'J':
                                    type = ColumnType.jsonOrdinal;
                                    break;

                                case 'L':
                                    type = ColumnType.listOrdinal;
                                    break;

                                case 'M':
                                    type = ColumnType.mapOrdinal;
                                    break;

                                case 'P':
                                    type = ColumnType.positionOrdinal;
                                    break;

                                case 'S':
                                    type = ColumnType.setOrdinal;
                                    break;

                                case 'T':
                                    type = ColumnType.tupleOrdinal;
                                    break;

                                case 'U':
                                    type = ColumnType.udtOrdinal;
                                    break;

                                case 'V':
                                    type = ColumnType.variantOrdinal;
                                    break;

                                case 'X':
                                    type = ColumnType.rawOrdinal;
                                    break;

                                default:
                                    throw new IllegalArgumentException(String.format("Type at '%c' offset %d in MetaPath is not recognized", c, pos));
                            }
                            ++pos;
                        }
                        // A letter code uses up exactly one character, and any non-digit after
                        // digits is left for the next state.
                        break;
                    }
                    b = appendVarInt(b, type);

                    if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                    }
                    else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                    }
                    else
                    {
                        state = stateFieldName;
                    }
                    terminatedRightly = true;
                    break;

                case stateFieldName:
                    ucase.setLength(0);
                    // Everything up to the next slash belongs to the name, so a literal slash in a
                    // name must arrive escaped.
                    while (pos < path.length())
                    {
                        char c = path.charAt(pos);
                        if (c == '/')
                        {
                            break;
                        }

                        ++pos;
                        if (c == '\\')
                        {
                            c = path.charAt(pos++);
                            if (c != 'u')
                            {
                                throw new IllegalArgumentException(String.format("Character at offset %d in MetaPath is not 'u'", pos));
                            }
                            if (pos + 4 > path.length())
                            {
                                throw new IllegalArgumentException("Not enough characters at end of string to satisfy Unicode escape sequence");
                            }
                            c = (char) ((hexDigitValue(path, pos++) << 12) | (hexDigitValue(path, pos++) << 8) | (hexDigitValue(path, pos++) << 4) | hexDigitValue(path, pos++));
                        }
                        ucase.append(c);
                    }
                    // A name with no characters, as when the text starts with a slash, is stored
                    // as one zero byte.
                    b = appendEncodedString(b, ucase);
                    state = stateStart;
                    terminatedRightly = false;
                    break;

                case stateConstructor:
                default:
                    // An empty digit run gives index 0, which matches format's unformatted output
                    // for 0.
                    int arrayIndex = 0;
                    while (pos < path.length())
                    {
                        char c = path.charAt(pos);
                        if (c < '0' || c > '9')
                        {
                            break;
                        }

                        arrayIndex = arrayIndex * 10 + c - '0';
                        ++pos;
                    }
                    b = appendVarInt(b, arrayIndex);
                    state = stateStart;
                    terminatedRightly = false;
                    break;
            }
        }

        if (!terminatedRightly)
        {
            throw new IllegalArgumentException("Path must end with a type");
        }

        return b;
    }

    /**
     * Only uppercase hex is accepted, which matches what appendUnicodeEscape writes.
     */
    private static int hexDigitValue(CharSequence path, int pos)
    {
        char c = path.charAt(pos);
        if (c >= '0' && c <= '9')
        {
            return c - '0';
        }
        else if (c >= 'A' && c <= 'F')
        {
            return c - 'A' + 10;
        }
        else
        {
            throw new IllegalArgumentException(String.format("Character at %d is not a hex digit but is U+%04x", pos, (int)c));
        }
    }

    private static void appendUnicodeEscape(StringBuilder s, char c)
    {
        final String hons = "0123456789ABCDEF";
        s.append("\\u");
        // Shifts by 12, 8, 4 and 0 to emit four hex digits, highest first; for example, 0xE9 gives
        // 00E9.
        for (int i = 16; i > 0; )
        {
            s.append(hons.charAt((c >> (i -= 4)) & 0x0F));
        }
    }

    /**
     * Rescans the bytes to count depth and, as it goes, leaves type set to the last type read. A
     * map counts as two levels and every other type as one.
     */
    private void computeDepth()
    {
        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        this.depth = 0;
        int pos = 0;
        while (pos < this.bytes.length)
        {
            switch (state)
            {
                case stateFieldName:
                    pos += elementSize(this.bytes, pos);
                    state = stateStart;
                    break;

                case stateStart:
                    this.type = (short)readVarInt(this.bytes, pos);
                    pos += varIntSize(this.bytes, pos);

                    if (this.type == ColumnType.setOrdinal || this.type == ColumnType.positionOrdinal || this.type == ColumnType.hierarchyOrdinal || this.type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                        this.depth++;
                    }
                    else if (this.type == ColumnType.listOrdinal || this.type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                        this.depth++;
                    }
                    else if (this.type == ColumnType.mapOrdinal)
                    {
                        state = stateConstructor;
                        this.depth += 2;
                    }
                    else
                    {
                        state = stateFieldName;
                        this.depth++;
                    }
                    break;

                case stateConstructor:
                default:
                    pos += varIntSize(this.bytes, pos);
                    state = stateStart;
                    break;
            }
        }
    }

    /**
     * Produces text in the unquoted shape that parseBytes scans.
     */
    public String serialize()
    {
        return format(new StringBuilder(), this.bytes, false);
    }

    /**
     * Null input returns null; malformed text throws IllegalArgumentException from parseBytes.
     */
    public static MetaPath parse(CharSequence path)
    {
        if (path == null)
        {
            return null;
        }

        byte[] b = parseBytes(path);

        return new MetaPath(b);
    }

    /**
     * Writes value big-endian in 7-bit groups, setting the top bit on every byte except the last,
     * for 1 to 5 bytes in all. For example, 300 is (2 << 7) | 44, giving 0x82 then 0x2C, while 100
     * gives the single byte 0x64.
     */
    private static byte[] appendVarInt(byte []bytes, int value)
    {
        byte[] b;
        if (value < 0)
        {
            throw new IllegalArgumentException(String.format("Cannot store negative integer %d as variable-length", value));
        }
        else if (value < (1 << 7))
        {
            b = concat(bytes, (byte) (value & 0x07F));
        }
        else if (value < (1 << 14))
        {
            b = concat(bytes, (byte) (((value >> 7) & 0x07F) | 0x80), (byte) (value & 0x07F));
        }
        else if (value < (1 << 21))
        {
            b = concat(bytes, (byte) (((value >> 14) & 0x07F) | 0x80), (byte) (((value >> 7) & 0x07F) | 0x80), (byte) (value & 0x07F));
        }
        else if (value < (1 << 28))
        {
            b = concat(bytes, (byte) (((value >> 21) & 0x07F) | 0x80), (byte) (((value >> 14) & 0x07F) | 0x80), (byte) (((value >> 7) & 0x07F) | 0x80), (byte) (value & 0x07F));
        }
        else
        {
            b = concat(bytes, (byte) (((value >> 28) & 0x07F) | 0x80), (byte) (((value >> 21) & 0x07F) | 0x80), (byte) (((value >> 14) & 0x07F) | 0x80), (byte) (((value >> 7) & 0x07F) | 0x80), (byte) (value & 0x07F));
        }

        return b;
    }

    /**
     * Reads from index until it reaches a byte without the top bit, shifting in 7 bits per byte;
     * 0x82, 0x2C gives (2 << 7) | 44 = 300. There is no bounds check, so a truncated sequence
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int readVarInt(byte bytes[], int index)
    {
        int result = bytes[index] & 0x7F;

        while ((bytes[index] & 0x80) > 0)
        {
            index++;
            result = (result << 7) | (bytes[index] & 0x7F);
        }

        return result;
    }

    /**
     * Counts the continuation bytes plus the final byte; for example, 0x82, 0x2C gives 2.
     */
    public static int varIntSize(byte []bytes, int index)
    {
        int size = 1;

        while ((bytes[index] & 0x80) > 0)
        {
            ++size;
            ++index;
        }

        return size;
    }

    /**
     * An empty value becomes one zero byte. Otherwise it writes the UTF-8 byte length as a varint,
     * then the bytes; for example, "é" is 2 UTF-8 bytes, giving 2 then 0xC3, 0xA9.
     */
    private static byte[] appendEncodedString(byte []bytes, CharSequence value)
    {
        byte []b;

        if (value.length() == 0)
        {
            b = appendVarInt(bytes, 0);
        }
        else
        {
            byte[] s = StringUtils.encodeUtf8(value);
            b = concat(appendVarInt(bytes, s.length), s);
        }

        return b;
    }

    /**
     * Returns a new array holding the name's UTF-8 bytes at index, where a zero prefix means an
     * empty name. A multi-byte varint's first byte always has its top bit set, so only length 0
     * starts with a zero byte.
     */
    public static byte []readBytes(byte []bytes, int index)
    {
        final byte []b;

        if (bytes[index] == 0)
        {
            b = new byte[0];
        }
        else
        {
            int size = readVarInt(bytes, index);
            b = new byte[size];

            index += varIntSize(bytes, index);
            System.arraycopy(bytes, index, b, 0, size);
        }

        return b;
    }

    /**
     * Returns the prefix size plus the content length; for example, 2, 'a', 'b' gives 3, and an
     * empty name takes 1.
     */
    public static int elementSize(byte []bytes, int index)
    {
        int size;

        if (bytes[index] == 0)
        {
            size = 1;
        }
        else
        {
            size = varIntSize(bytes, index) + readVarInt(bytes, index);
        }

        return size;
    }

    /**
     * Returns a new array of a followed by b, or a copy of b when a is null. With nothing to add,
     * a itself is returned, which may be null.
     */
    private static byte[] concat(byte []a, byte ...b)
    {
        byte []c;
        if (b.length == 0)
        {
            c = a;
        }
        else if (a == null)
        {
            c = new byte[b.length];
            System.arraycopy(b, 0, c, 0, b.length);
        }
        else
        {
            c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
        }
        return c;
    }

    /**
     * Compares byte for byte, so two paths are equal exactly when their encodings match.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof MetaPath))
        {
            return false;
        }

        byte []b = ((MetaPath)obj).bytes;

        if (this.bytes.length != b.length)
        {
            return false;
        }

        for (int i = 0; i < this.bytes.length; ++i)
        {
            if (this.bytes[i] != b[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles nulls: two nulls are equal, and a null and a non-null are not.
     */
    public static boolean pathsEqual(MetaPath a, MetaPath b)
    {
        if (a == b)
        {
            return true;
        }

        return a != null && a.equals(b);
    }

    /**
     * True when tablePath's bytes are a prefix of this path's bytes. Because names carry a length
     * prefix, a step named ab does not match a step named abc.
     */
    public boolean startsWith(MetaPath tablePath)
    {
        if (tablePath == null)
        {
            throw new IllegalArgumentException("Table path of null matches every field");
        }

        byte []tb = tablePath.bytes;
        if (tb.length > this.bytes.length)
        {
            return false;
        }

        for (int i = 0; i < tb.length; ++i)
        {
            if (tb[i] != this.bytes[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Like startsWith, but against a raw array and length such as another path's getBytes. It
     * returns false when tb is null or when either array is shorter than tablePathLen; a
     * tablePathLen of 0 gives true.
     */
    public boolean matchesPrefix(byte []tb, int tablePathLen)
    {
        if (tb == null || bytes.length < tablePathLen || tb.length < tablePathLen)
        {
            return false;
        }

        for (int i = 0; i < tablePathLen; ++i)
        {
            if (tb[i] != this.bytes[i])
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares signed bytes lexicographically, then puts the shorter path first. Bytes of 0x80 and
     * above are negative in Java, so a varint continuation byte or a non-ASCII UTF-8 byte sorts
     * before any ASCII byte; 0xC3 (-61) against 'a' (97) gives -158.
     */
    public int compareBytes(MetaPath that)
    {
        byte []b = that.bytes;
        int len = Math.min(this.bytes.length, b.length);
        for (int i = 0; i < len; ++i)
        {
            byte a0 = this.bytes[i];
            byte b0 = b[i];
            if (a0 != b0)
            {
                return a0 - b0;
            }
        }
        return this.bytes.length - b.length;
    }

    /**
     * A polynomial hash like String.hashCode, but over unsigned byte values; for example, bytes 1,
     * 2 give 31 * 1 + 2 = 33.
     */
    private int computeHash()
    {
        int h = 0;
        for (int i = 0; i < bytes.length; ++i)
        {
            h = h * 31 + (bytes[i] & 0x0FF);
        }
        return h;
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    /**
     * Shares the byte array with this path; see the copy constructor.
     */
    public MetaPath copy()
    {
        return new MetaPath(this);
    }

    /**
     * Looks up the first field name among the table's children. A path of just one name and type
     * returns that child, even if it is null, without checking its type. Longer paths require the
     * child to exist with the stored type before resolveFrom descends.
     */
    public MetaNode resolve(MetaObject table, boolean useOrdinalPosition)
    {
        MetaNode node;
        String fieldName = new String(readBytes(this.bytes, 0), StandardCharsets.UTF_8);
        int index = elementSize(this.bytes, 0);
        int type = readVarInt(this.bytes, index);
        index += varIntSize(this.bytes, index);

        node = table.getChildByName(fieldName);
        if (index == this.bytes.length)
        {
            return node;
        }

        if (node == null || node.getColumnMeta().getType() != type)
        {
            return null;
        }

        return resolveFrom(node, type, index);
    }

    /**
     * Descends one step per pass, with index pointing just after the type being handled. Set goes
     * to child 0; list skips its index and goes to child 0; map and tuple go to the child at the
     * stored index; udt reads a name and goes to that named child; variant picks a child by the
     * next type. Any other type with bytes left throws IllegalArgumentException.
     */
    private MetaNode resolveFrom(MetaNode node, int type, int index)
    {
        while (index < bytes.length)
        {
            if (type == ColumnType.setOrdinal)
            {
                node = ((MetadataField)node).childAt(0);
                // A set stores no index, so the next type sits right at index.
                type = readVarInt(this.bytes, index);
            }
            else if (type == ColumnType.listOrdinal)
            {
                // Every list index resolves to the same child 0.
                index += varIntSize(this.bytes, index);
                node = ((MetadataField)node).childAt(0);
                type = readVarInt(this.bytes, index);
            }
            else if (type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
            {
                // For example, a tuple index of 1 selects childAt(1).
                int ii = readVarInt(this.bytes, index);
                index += varIntSize(this.bytes, index);
                node = ((MetadataField)node).childAt(ii);
                type = readVarInt(this.bytes, index);
            }
            else if (type == ColumnType.udtOrdinal)
            {
                String fieldName = new String(readBytes(this.bytes, index), StandardCharsets.UTF_8);
                index += elementSize(this.bytes, index);
                node = ((MetadataField)node).getChildByName(fieldName);
                type = readVarInt(this.bytes, index);
            }
            else if (type == ColumnType.variantOrdinal)
            {
                type = readVarInt(this.bytes, index);
                // TypeKind is looked up only for ordinals up to mapAliasOrdinal; above that,
                // nodeType is null.
                TypeKind nodeType = type > ColumnType.mapAliasOrdinal ? null : TypeKind.fromTypeOrdinal(type);
                for (MetaNode candidate : ((MetadataField)node).getChildren())
                {
                    // A simple type picks the first non-complex child; any other type picks the
                    // first complex child whose nodeType matches. With no match, node stays the
                    // variant field itself.
                    if (type == ColumnType.simpleOrdinal)
                    {
                        if (!candidate.isComplex())
                        {
                            node = candidate;
                            break;
                        }
                    }
                    else if (candidate.isComplex() && ((MetadataField)candidate).nodeType == nodeType)
                    {
                        node = candidate;
                        break;
                    }
                }
            }
            else
            {
                // Reached for position, hierarchy and every other type not handled above while
                // bytes remain. The message names the offset, the table and the formatted path.
                MetaObject table = node != null ? node.getTable() : null;
                String tableName = table == null ? "<null>" : table.toString();
                StringBuilder sb = new StringBuilder();
                try
                {
                    toString(sb);
                    throw new IllegalArgumentException(String.format("Path at offset %d is inconsistent for %s.%s", index, tableName, sb.toString()));
                }
                catch (Exception ex)
                {
                    throw new IllegalArgumentException(String.format("Path at offset %d is inconsistent for %s.%s... %s", index, tableName, sb.toString(), ex.getMessage(), ex));
                }
            }

            // skip the type that was just read
            index += varIntSize(this.bytes, index);
        }

        return node;
    }

    /**
     * Checks types in order and stops at the first one equal to lookingFor. Names and indexes are
     * skipped, so an index whose value equals lookingFor does not count.
     */
    public boolean containsType(int lookingFor)
    {
        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        int pos = 0;
        while (pos < this.bytes.length)
        {
            switch (state)
            {
                case stateFieldName:
                    pos += elementSize(this.bytes, pos);
                    state = stateStart;
                    break;

                case stateStart:
                    int type = readVarInt(this.bytes, pos);
                    if (type == lookingFor)
                    {
                        return true;
                    }
                    pos += varIntSize(this.bytes, pos);

                    if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                    }
                    else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                    }
                    else
                    {
                        state = stateFieldName;
                    }
                    break;

                case stateConstructor:
                default:
                    pos += varIntSize(this.bytes, pos);
                    state = stateStart;
                    break;
            }
        }

        return false;
    }

    /**
     * Yields one entry per type, in path order, through the iterator.
     */
    public MetaEntry []toArray()
    {
        List<MetaEntry> result = new ArrayList<>();
        for (MetaEntry entry : this)
        {
            result.add(entry);
        }
        return result.toArray(new MetaEntry[result.size()]);
    }

    @Override
    public Iterator<MetaEntry> iterator()
    {
        return new MetaPathIterator(this, null);
    }

    /**
     * Counts type steps, so it equals the number of entries the iterator yields. Unlike depth, a
     * map counts once here: name, map, index, simple gives 2 here but depth 3.
     */
    public int countElements()
    {
        final int stateStart = 0;
        final int stateFieldName = 1;
        final int stateConstructor = 2;

        int state = stateFieldName;

        int count = 0;
        int pos = 0;
        while (pos < this.bytes.length)
        {
            switch (state)
            {
                case stateFieldName:
                    pos += elementSize(this.bytes, pos);
                    state = stateStart;
                    break;

                case stateStart:
                    int type = readVarInt(this.bytes, pos);
                    pos += varIntSize(this.bytes, pos);

                    if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                    {
                        state = stateConstructor;
                    }
                    else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                    {
                        state = stateStart;
                    }
                    else
                    {
                        state = stateFieldName;
                    }
                    ++count;
                    break;

                case stateConstructor:
                default:
                    pos += varIntSize(this.bytes, pos);
                    state = stateStart;
                    break;
            }
        }

        return count;
    }

    /**
     * This creates an Iterator from the start (with a null arg), or one that continues where a previously created iterator stands.
     * @param recycle null or a previously created MetaPathIterator to continue
     * @return An iterator
     */
    public Iterator<MetaEntry> iteratorFrom(Iterator<MetaEntry> recycle)
    {
        // Applies the recycled iterator's offset, mode and previousType to this path's bytes. This
        // is meaningful only when the other path's bytes are a prefix of these. A non-null
        // argument of another Iterator class throws ClassCastException.
        return new MetaPathIterator(this, (MetaPathIterator)recycle);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy rather than Object.clone, so the byte array is shared.
        return copy();
    }

    @Override
    public int compareTo(Object obj)
    {
        // Throws ClassCastException for any object that is not a MetaPath.
        return compareBytes((MetaPath)obj);
    }

    /**
     * One step of a path as the iterator yields it: its type, plus either the field name bytes
     * that came before it or the stored index.
     */
    public static class MetaEntry
    {
        public final ColumnType type;
        /**
         * UTF-8 name bytes, or null when the step had no name.
         */
        public final byte []rawValue;
        /**
         * -1 when the step had no index.
         */
        public final int index;
        /**
         * Type of the preceding step, or Row for the first step.
         */
        public final ColumnType previousType;
        public final String stringValue;

        private MetaEntry(ColumnType type, byte []s, int i, ColumnType previousType)
        {
            this.type = type;
            this.rawValue = s;
            this.index = i;
            this.previousType = previousType;

            this.stringValue = (s == null) ? null : new String(s, StandardCharsets.UTF_8);
        }

        @Override
        public String toString()
        {
            // Name a prints a:TYPE and index 2 prints 2:TYPE, with TYPE taken from ColumnType's
            // toString; a step with neither prints -1:TYPE.
            StringBuilder sb = new StringBuilder();
            if (rawValue == null)
            {
                sb.append(index);
            }
            else
            {
                sb.append(stringValue);
            }
            return sb.append(':').append(type).toString();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof MetaEntry))
            {
                return false;
            }

            MetaEntry that = (MetaEntry)obj;

            // previousType and stringValue are left out; stringValue follows from rawValue anyway.
            return this.type == that.type
                    && this.index == that.index
                    && Arrays.equals(this.rawValue, that.rawValue);
        }

        @Override
        public int hashCode()
        {
            // Integer.reverse moves the index's low bits to the top (index 1 gives 0x80000000)
            // before the OR with the name's hash and the XOR with the ordinal.
            return type.ordinal() ^ (Integer.reverse(index) | (rawValue == null ? 0 : stringValue.hashCode()));
        }
    }

    /**
     * Walks the bytes with the same state machine as the scanners and stops after each type.
     * offset, mode and previousType together form the resume point that copy and iteratorFrom
     * carry over.
     */
    private static class MetaPathIterator implements Cloneable, Iterator
    {
        /**
         * Shares the path's array and only reads it.
         */
        private final byte []bytes;
        private int offset;
        private int mode;
        private ColumnType previousType;

        private MetaPathIterator(MetaPath path, MetaPathIterator recycle)
        {
            bytes = path.bytes;
            offset = (recycle == null) ? 0 : recycle.offset;
            // A recycled iterator's position is carried over; otherwise iteration starts at the
            // first field name.
            mode = (recycle == null) ? stateFieldName : recycle.mode;
            previousType = (recycle == null) ? ColumnType.Row : recycle.previousType;
        }

        private final static int stateStart = 0;
        private final static int stateFieldName = 1;
        private final static int stateConstructor = 2;

        @Override
        public boolean hasNext()
        {
            // Every step ends with a type, so any remaining bytes mean another entry.
            return offset < bytes.length;
        }

        /**
         * Creates a recycled copy of this.
         * @return a brand new MetaPathIterator reflecting state variables from this iterator, but referring to the same path bytes
         */
        public MetaPathIterator copy()
        {
            return new MetaPathIterator(this);
        }

        /**
         * Copy constructor.
         * @param that Instance to copy from
         */
        private MetaPathIterator(MetaPathIterator that)
        {
            this.bytes = that.bytes;
            this.offset = that.offset;
            this.mode = that.mode;
            this.previousType = that.previousType;
        }

        /**
         * Collects a name or an index, then returns on reaching a type, recording that type as
         * previousType for the next call. For example, bytes for a, list, index 2, simple give an
         * entry named a typed list, then an entry with index 2 typed simple whose previousType is
         * list.
         */
        public MetaEntry nextEntry()
        {
            if (offset >= bytes.length)
            {
                throw new NoSuchElementException();
            }

            // -1 and null mean no index and no name, unless this step reads one.
            int arrayIndex = -1;
            byte []b = null;
            while (offset < bytes.length)
            {
                switch (mode)
                {
                    case stateFieldName:
                        b = readBytes(bytes, offset);
                        offset += elementSize(bytes, offset);
                        mode = stateStart;
                        break;

                    case stateStart:
                        int type = readVarInt(bytes, offset);
                        offset += varIntSize(bytes, offset);

                        if (type == ColumnType.listOrdinal || type == ColumnType.mapOrdinal || type == ColumnType.tupleOrdinal)
                        {
                            mode = stateConstructor;
                        }
                        else if (type == ColumnType.setOrdinal || type == ColumnType.positionOrdinal || type == ColumnType.hierarchyOrdinal || type == ColumnType.variantOrdinal)
                        {
                            mode = stateStart;
                        }
                        else
                        {
                            mode = stateFieldName;
                        }
                        // An ordinal outside ColumnType.values() throws
                        // ArrayIndexOutOfBoundsException.
                        ColumnType currentType = ColumnType.values()[type];
                        MetaEntry result = new MetaEntry(currentType, b, arrayIndex, previousType);
                        previousType = currentType;
                        return result;

                    case stateConstructor:
                    default:
                        arrayIndex = readVarInt(bytes, offset);
                        offset += varIntSize(bytes, offset);
                        mode = stateStart;
                        break;

                }
            }

            // Reached only when the bytes end before a type, which the constructors and parseBytes
            // never produce.
            throw new NoSuchElementException();
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException("remove");
        }

        @Override
        public Object clone() throws CloneNotSupportedException
        {
            return copy();
        }

        @Override
        public Object next()
        {
            // This is a raw Iterator, so entries come back typed as Object.
            return nextEntry();
        }
    }
}

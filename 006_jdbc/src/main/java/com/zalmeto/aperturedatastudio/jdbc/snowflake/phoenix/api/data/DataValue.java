package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;

import java.io.InputStream;

/**
 * The parent class of any type of possible column or subtype. Here is the list of children of this class:
 * 
 * ListValue MapValue NullData VarCharValue NumberValue DecimalValue DateValue DoubleValue TimestampValue BinaryValue
 * BooleanValue UdtValue
 * 
 */
public abstract class DataValue {
    public static final String EMPTY_NAME = "";

    /** The field name; EMPTY_NAME when the value has no name of its own. */
    protected String      _name = EMPTY_NAME;

    /**
     * @param name The field name.
     */
    DataValue(String name) {
        _name = name;
    }

    public abstract ColumnType getValueType();

    /** Returns if we have our own name. */
    public boolean hasName() {
        return _name != EMPTY_NAME;
    }

    public String getName() {
        return _name;
    }

    /** Writes this value to a string builder, and returns it. */
    public abstract StringBuilder appendValue(StringBuilder out, boolean addName);

    /** Same as appendValue. */
    public StringBuilder appendTo(StringBuilder out, boolean addName) {
        return appendValue(out, addName);
    }

    /**
     * Writes "name": with the name escaped like any string.
     */
    StringBuilder appendName(StringBuilder s) {
        return appendQuoted(s, _name).append(':');
    }

    /** Write this value and all of its children to a buffer. */
    public abstract void writeTo(ByteBuilder buf);

    /** Does nothing. */
    public void readFrom(InputStream buf) {
    }

    /**
     * Escapes text as a double-quoted string. Quote, backslash and the \b \t \n \f \r controls get
     * short escapes.
     */
    StringBuilder appendQuoted(StringBuilder out, CharSequence text) {
        out.append('"');
        for (int i = 0, n = text.length(); i < n;) {
            char ch = text.charAt(i++);
            switch (ch) {
            case '\"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\b':
                out.append("\\b");
                break;
            case '\t':
                out.append("\\t");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\f':
                out.append("\\f");
                break;
            case '\r':
                out.append("\\r");
                break;
            default:
                if (ch >= 0x20 && ch < 0x7f || ch > 0xa0 && ch < 0xffef && ch != 0xfeff) {
                    out.append(ch);
                    break;
                } else if (ch >= 0xd800 && ch <= 0xdfff) {
                    // a surrogate pair: escape both halves
                    out.append("\\u").append(HexCodec.HEX_DIGITS[ch >> 12 & 0xf]).append(HexCodec.HEX_DIGITS[ch >> 8 & 0xf])
                            .append(HexCodec.HEX_DIGITS[ch >> 4 & 0xf]).append(HexCodec.HEX_DIGITS[ch & 0xf]);
                    ch = i < n ? text.charAt(i++) : '\0';
                }

                out.append("\\u").append(HexCodec.HEX_DIGITS[ch >> 12 & 0xf]).append(HexCodec.HEX_DIGITS[ch >> 8 & 0xf])
                        .append(HexCodec.HEX_DIGITS[ch >> 4 & 0xf]).append(HexCodec.HEX_DIGITS[ch & 0xf]);
            }
        }
        return out.append('\"');
    }

    /** Not supported by default; returns false. */
    public boolean setPath(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row, int col) {
        // With assertions enabled this throws AssertionError; otherwise the call just returns
        // false.
        assert false;
        return false;
    }

    /** Not supported by default; returns false. */
    public boolean setPathCreate(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row, int col) {
        assert false;
        return false;
    }

    /** Not supported by default; returns false. */
    public boolean removePath(MetaPath.MetaEntry[] path, int path_idx, ResultBatch result, int row) {
        assert false;
        return false;
    }

    public int size() {
        // Only types that override this have a size.
        throw new UnsupportedOperationException();
    }
}

/*
 * Base of the value tree. Every value has a name and can write itself either as JSON, optionally
 * prefixed by its quoted key, or as a tagged binary node into a ByteBuilder. Path-based set,
 * update and remove belong to container subclasses: here they trip an assertion, or return false
 * when assertions are off. size throws UnsupportedOperationException unless a subclass overrides
 * it.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowBatch;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.HexCodec;

import java.io.InputStream;

public abstract class Value {

    public static final String EMPTY_NAME = "";

    /**
     * Used as the JSON key by appendKey and as the map key in struct containers.
     */
    protected String _name = "";

    Value(String name) {
        _name = name;
    }

    public abstract DataType getType();

    public boolean hasName() {
        return _name != EMPTY_NAME;
    }

    public String getName() {
        return _name;
    }

    public abstract StringBuilder appendJson(StringBuilder sb, boolean appendKey);

    /**
     * Writes the escaped name followed by a colon, so a"b becomes "a\"b":.
     */
    StringBuilder appendKey(StringBuilder sb) {
        return appendQuoted(sb, _name).append(':');
    }

    public abstract void writeTo(ByteBuilder b);

    /**
     * Does nothing here; nothing is read unless a subclass overrides it.
     */
    public void readStream(InputStream is) {
        // NOP
    }

    StringBuilder appendQuoted(StringBuilder sb, CharSequence superText) {
        sb.append('"');
        for (int i = 0, e = superText.length(); i < e;) {
            char ch = superText.charAt(i++);
            // Each handled escape uses continue to move to the next character; default breaks out
            // of the switch to reach the range check below.
            JsonCodec:
            switch (ch) {
                case '"':
                    sb.append("\\\"");
                    continue;
                case '\\':
                    sb.append("\\\\");
                    continue;
                case '\b':
                    sb.append("\\b");
                    continue;
                case '\f':
                    sb.append("\\f");
                    continue;
                case '\n':
                    sb.append("\\n");
                    continue;
                case '\r':
                    sb.append("\\r");
                    continue;
                case '\t':
                    sb.append("\\t");
                    continue;
                default:
                    break JsonCodec;
            }

            if (ch < ' ' || ch >= '\u007F'
                    && (ch <= '\u00A0' || ch >= '\uFFEF' || ch == '\uFEFF')) {
                if (ch >= '\uD800' && ch <= '\uDFFF') {
                    sb.append("\\u");
                    sb.append(HexCodec.HEX_UPPER[(ch >> 12) & 0xF]);
                    sb.append(HexCodec.HEX_UPPER[(ch >> 8) & 0xF]);
                    sb.append(HexCodec.HEX_UPPER[(ch >> 4) & 0xF]);
                    sb.append(HexCodec.HEX_UPPER[ch & 0xF]);
                    ch = i < e ? superText.charAt(i++) : 0;
                }

                sb.append("\\u");
                sb.append(HexCodec.HEX_UPPER[(ch >> 12) & 0xF]);
                sb.append(HexCodec.HEX_UPPER[(ch >> 8) & 0xF]);
                sb.append(HexCodec.HEX_UPPER[(ch >> 4) & 0xF]);
                sb.append(HexCodec.HEX_UPPER[ch & 0xF]);
            } else {
                sb.append(ch);
            }
        }
        sb.append('"');
        return sb;
    }

    public boolean setValueAt(MetaPath.MetaEntry[] parts, int start, RowBatch rb, int rowIndex, int colIndex) {
        assert false;
        return false;
    }

    public boolean updateValueAt(MetaPath.MetaEntry[] parts, int start, RowBatch rb, int rowIndex, int colIndex) {
        assert false;
        return false;
    }

    public boolean removeValueAt(MetaPath.MetaEntry[] parts, int start, RowBatch rb, int rowIndex) {
        assert false;
        return false;
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

}

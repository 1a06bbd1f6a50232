package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * Reads the elements of one BSON document (or array) in place, inside the buffer that holds it.
 * An element is described by three offsets into that buffer: [0] its type byte, [1] its value
 * (the name is the zero-terminated bytes from [0] + 1 to [1] - 1), [2] the value's length. For a
 * string value the length counts the 4-byte length prefix and the trailing zero.
 * The reader keeps a position: the next element for nextElement, readNextElement and
 * readPositions; a successful find leaves it after the element found.
 */
public class BsonDocumentReader
{
    private static final byte[] EMPTY = new byte[0];

    /** The buffer holding the document; element offsets index this array. */
    public byte[] document = EMPTY;
    private int start;
    private int end;
    private int position;
    private final boolean array;

    public BsonDocumentReader()
    {
        this(false);
    }

    /** @param array whether the document read is a BSON array, whose names are indexes */
    public BsonDocumentReader(boolean array)
    {
        this.array = array;
    }

    public boolean isArray()
    {
        return array;
    }

    public byte[] getBuffer()
    {
        return document;
    }

    /** The offset of the first element, just past the document's length. */
    public int getOffset()
    {
        return start + 4;
    }

    /** Points the reader at the document or array that is the value of element. */
    public void load(byte[] buffer, int[] element)
    {
        document = buffer;
        start = element[1];
        end = start + readInt32(buffer, start) - 1;
        position = start + 4;
    }

    /** Reads the next document of a reply from the input into a buffer of its own. */
    public void read(ResponseBuffer input) throws PhoenixException
    {
        int length = input.readInt();
        byte[] buffer = new byte[length];
        buffer[0] = (byte) length;
        buffer[1] = (byte) (length >> 8);
        buffer[2] = (byte) (length >> 16);
        buffer[3] = (byte) (length >> 24);
        input.readBytes(buffer, 4, length - 4);
        document = buffer;
        start = 0;
        end = length - 1;
        position = 4;
    }

    /** As load, for an embedded document or array read in place. */
    public void wrap(byte[] buffer, int[] element)
    {
        load(buffer, element);
    }

    public boolean hasNext()
    {
        return position < end && document[position] != 0;
    }

    public boolean hasMoreElements()
    {
        return hasNext();
    }

    /** Fills out with the next element and moves past it; false at the end of the document. */
    public boolean nextElement(int[] out)
    {
        if (!hasNext()) {
            return false;
        }
        readElement(position, out);
        position = out[1] + out[2];
        return true;
    }

    public void readNextElement(int[] out)
    {
        nextElement(out);
    }

    /**
     * Fills out with the next element without moving past it. At the end of the document the
     * element has an empty name and no value.
     */
    public void readPositions(int[] out)
    {
        if (hasNext()) {
            readElement(position, out);
        } else {
            out[0] = position;
            out[1] = position + 2;
            out[2] = 0;
        }
    }

    public int[] findField(ByteKeyMatcher key)
    {
        return findField(key, null);
    }

    /** The element named key, into out (or a new array when out is null); null when absent. */
    public int[] findField(ByteKeyMatcher key, int[] out)
    {
        return find(key.getBuffer(), key.getOffset(), key.getLength(), out);
    }

    public int[] locateField(ByteKeyMatcher key, int[] out)
    {
        return findField(key, out);
    }

    public int[] findElement(byte[] name)
    {
        return find(name, 0, name.length, null);
    }

    public int[] findKey(byte[] name)
    {
        return findElement(name);
    }

    public int[] findFieldBytes(byte[] name)
    {
        return findElement(name);
    }

    public int[] findFieldByName(byte[] name)
    {
        return findElement(name);
    }

    private int[] find(byte[] name, int nameOffset, int nameLength, int[] out)
    {
        int[] element = out == null ? new int[3] : out;
        for (int at = start + 4; at < end && document[at] != 0; at = element[1] + element[2]) {
            readElement(at, element);
            int length = element[1] - at - 2;
            if (length == nameLength && java.util.Arrays.equals(document, at + 1, at + 1 + length, name, nameOffset, nameOffset + nameLength)) {
                position = element[1] + element[2];
                return element;
            }
        }
        return null;
    }

    private void readElement(int at, int[] out)
    {
        byte type = document[at];
        int value = at + 1;
        while (document[value] != 0) {
            value++;
        }
        value++;
        out[0] = at;
        out[1] = value;
        out[2] = valueLength(type, value);
    }

    private int valueLength(byte type, int value)
    {
        switch (type) {
            case BsonType.DOUBLE_TYPE:
            case BsonType.DATE_TYPE:
            case BsonType.TIMESTAMP_TYPE:
            case BsonType.BIGINT_TYPE:
                return 8;
            case BsonType.STRING_TYPE:
            case BsonType.JAVASCRIPT_TYPE:
            case BsonType.SYMBOL_TYPE:
                return 4 + readInt32(document, value);
            case BsonType.OBJECT_TYPE:
            case BsonType.ARRAY_TYPE:
            case BsonType.JAVASCRIPT_WITH_SCOPE_TYPE:
                return readInt32(document, value);
            case BsonType.BINDATA_TYPE:
                return 5 + readInt32(document, value);
            case BsonType.OBJECTID_TYPE:
                return 12;
            case BsonType.BOOLEAN_TYPE:
                return 1;
            case BsonType.INTEGER_TYPE:
                return 4;
            case BsonType.DECIMAL128_TYPE:
                return 16;
            case BsonType.REGEX_TYPE: {
                int at = value;
                while (document[at] != 0) at++;
                at++;
                while (document[at] != 0) at++;
                return at + 1 - value;
            }
            case BsonType.DBPOINTER_TYPE:
                return 4 + readInt32(document, value) + 12;
            case BsonType.UNDEFINED_TYPE:
            case BsonType.NULL_TYPE:
            case BsonType.MINKEY_TYPE:
            case BsonType.MAXKEY_TYPE:
                return 0;
            default:
                throw new IllegalStateException("Unknown BSON type " + type + " at offset " + value);
        }
    }

    /** Little-endian int32 at offset. */
    public static int readInt32(byte[] buffer, int offset)
    {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8 | (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 3] & 0xFF) << 24;
    }

    /** Little-endian int64 at offset. */
    public static long readInt64(byte[] buffer, int offset)
    {
        return (readInt32(buffer, offset) & 0xFFFFFFFFL) | ((long) readInt32(buffer, offset + 4)) << 32;
    }

    public static boolean readBoolean(byte[] buffer, int offset)
    {
        return buffer[offset] != 0;
    }
}

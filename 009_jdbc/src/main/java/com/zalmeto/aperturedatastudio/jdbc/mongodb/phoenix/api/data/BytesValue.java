/*
 * Wraps a named binary value together with a data type chosen by the caller. It renders the value
 * three ways: as JSON, as a name:type:text debug string, or as a binary record built by writeTo.
 * For non-empty values, the JSON and string forms both carry Base64 text of the bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.Base64Codec;

public class BytesValue extends Value implements TypedDataValue {
    /**
     * Unlike the fixed-type values, the type comes from the constructor, so getType reports
     * whatever the caller passed in.
     */
    private DataType valueType;
    private BinaryValue value;
    
    BytesValue(String name, DataType dataType, BinaryValue value) {
        super(name);
        this.value = value;
        this.valueType = dataType;
    }
    
    @Override
    public DataType getType() {
        return this.valueType;
    }
    
    public BinaryValue getValue() {
        return this.value;
    }
    
    @Override
    public StringBuilder appendJson(StringBuilder json, boolean forRoot) {
        if (forRoot)
            appendKey(json);
        
        if (value.isEmpty())
            json.append(value.getBytes()[0] == 0 ? 0 : 1);
        else
            json.append('"').append(Base64Codec.encode(value.getBytes())).append('"');
        
        return json;
    }
    
    @Override public String toString() {
        if ( value.isEmpty())
            return _name + ":" + valueType.name() + (value.getBytes()[0] == 0 ? ":0" : ":1");
        else
            return _name + ":" + valueType.name() + ":" + Base64Codec.encode(value.getBytes());
    }
    
    /**
     * Narrows the long length to int for writeBytes, so the record carries the value's length
     * followed by that many of its bytes.
     */
    public static final void writeValue(final ByteBuilder buf, BinaryValue value) {
        writeBytes(buf, (int)value.length(), value.getBytes());
    }
    
    /**
     * Writes the tag byte 'x', then the length as an int, then the first length bytes of the
     * array; length must not exceed bytes.length. For three bytes, the record is 'x', 3, then
     * those three bytes.
     */
    public static final void writeBytes(final ByteBuilder buf, int length, final byte[] bytes) {
        buf.writeByte((byte) 'x');
        buf.writeInt(length);
        buf.write(bytes, 0, length);
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeValue(buf, value);
    }
    
    @Override
    public Object getData() {
        return getValue();
    }
}

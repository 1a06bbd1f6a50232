/*
 * Represents a named Boolean that is always true. It keeps no state beyond its name and renders as
 * the JSON literal true, the debug string name:Boolean:true, or a single byte.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

public class TrueValue extends Value implements TypedDataValue {
    TrueValue(String name) {
        super(name);
        
    }
    
    @Override
    public DataType getType() {
        return DataType.Boolean;
    }
    
    public Boolean getValue() {
        return true;
    }
    
    @Override
    public StringBuilder appendJson(StringBuilder json, boolean forRoot) {
        if (forRoot)
            appendKey(json);
        json.append("true");
        return json;
    }
    
    @Override
    public String toString() {
        return _name + ":Boolean:true";
    }
    
    /**
     * The whole record is the one tag byte '1'; no payload follows, because the tag alone implies
     * the value.
     */
    public static final void writeBoolean(final ByteBuilder buf) {
        buf.writeByte((byte) '1');
    }

    @Override
    public final void writeTo(ByteBuilder buf) {
        writeBoolean(buf);
    }

    @Override
    public Object getData() {
        return getValue();
    }
}

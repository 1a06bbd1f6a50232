/*
 * Keeps a named, ordered list of values in items, inherited from ArrayValue. It renders them as a
 * JSON array, a parenthesised debug string, or a binary record tagged 'T'. All three forms walk
 * items in order and write null for a null slot, so each item keeps the same position in every
 * form.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * A tuple of values, written to JSON as an array.
 */
public class TupleValue extends ArrayValue {
    public TupleValue(String name) {
        super(name);
    }
    
    public TupleValue(String name, int size) {
        super(name, size);
    }
    
    @Override
    public DataType getType() {
        return DataType.Tuple;
    }
    
    @Override
    public StringBuilder appendJson(StringBuilder json, boolean forRoot) {
        if (forRoot)
            appendKey(json);
        
        json.append('[');
        // Null items are written as null so positions are kept, as in toString and writeTo.
        StringBuilder acc = json;
        // Later items are appended to the builder that each nested appendJson returns. A comma
        // precedes every item except the first, giving for example [x,null,y].
        for (int i=0; i < items.size(); i++) {
            if (i > 0)
                acc.append(',');
            Value value = items.get(i);
            if (value == null)
                acc.append("null");
            else
                acc = value.appendJson(acc, false);
        }
        acc.append(']');
        
        return acc;
    }
    
    @Override
    public String toString() {
        StringBuilder acc = new StringBuilder();
        acc.append(_name).append(":Tuple:(");
        
        boolean first = true;
        for (Value value : items) {
            if (first)
                first = false;
            else
                acc.append(',');
            
            acc.append(value == null ? "null" : value.toString());
        }
        
        acc.append(')');
        return acc.toString();
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        // The record is the tag 'T', the item count as an int, then each item's own record in
        // order. A null item is written as NullValue's record, so the count still matches the
        // number of records that follow.
        buf.writeByte((byte) 'T');
        buf.writeInt(items.size());
        
        for (Value value : items) {
            if (value == null) {
                NullValue.writeNull(buf);
                continue;
            }

            value.writeTo(buf);
        }
    }
}

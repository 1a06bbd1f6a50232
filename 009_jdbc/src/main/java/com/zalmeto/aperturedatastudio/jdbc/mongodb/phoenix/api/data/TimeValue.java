/*
 * Wraps an IntValue holding a time as a named Value of DataType.Time. JSON output quotes the
 * IntValue's time string, binary output writes a 't' tag plus the IntValue's primary and secondary
 * ints, and getData exposes the IntValue itself.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.IntValue;

public class TimeValue extends Value implements TypedDataValue {

    private IntValue timeInfo;

    TimeValue(String name, IntValue timeInfo) {
        super(name);

        this.timeInfo = timeInfo;
    }

    @Override
    public DataType getType() {
        return DataType.Time;
    }

    public IntValue getTimeInfo() {
        return timeInfo;
    }

    @Override
    public StringBuilder appendJson(StringBuilder sb, boolean appendName) {
        if (appendName) {
            appendKey(sb);
        }

        sb.append('"')
                .append(timeInfo.toTimeString())
                .append('"');

        return sb;
    }

    @Override
    public String toString() {
        return _name + ":Time:" + timeInfo;
    }

    /**
     * Static, so an IntValue can be written in this same format without a TimeValue instance.
     */
    public static final void writeTime(ByteBuilder buf, IntValue time) {
        buf.writeByte((byte) 't');

        buf.writeInt(time.getPrimary());
        buf.writeInt(time.getSecondary());
    }

    @Override
    public void writeTo(ByteBuilder buf) {
        writeTime(buf, timeInfo);
    }

    /**
     * Returns the IntValue, not a time string, and Row.resolveNode compares that object against
     * the row's raw value.
     */
    @Override
    public Object getData() {
        return getTimeInfo();
    }
}

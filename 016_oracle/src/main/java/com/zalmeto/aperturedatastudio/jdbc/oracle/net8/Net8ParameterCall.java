package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleInternalParameter;
import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleInternalParameterSet;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

/**
 * Bind values sent after a request (message 14 for LOB data): a count (short), then per value its
 * type (byte), flags (byte), length (int) and bytes.
 */
public class Net8ParameterCall extends Message {
    private OracleInternalParameterSet parameters;

    public Net8ParameterCall(int messageType) {
        this.messageType = messageType;
    }

    public void setParameters(OracleInternalParameterSet parameters) {
        this.parameters = parameters;
    }

    @Override
    public void write(PacketWriter w) throws ConversionException {
        w.writeShort((short) parameters.size());
        for (int i = 0; i < parameters.size(); i++) {
            OracleInternalParameter p = parameters.get(i);
            w.writeByte((byte) p.dataType);
            w.writeByte(p.flags);
            w.writeInt(p.length);
            w.writeBytes(p.data, p.offset, p.length);
        }
    }

    /** A bind call has no reply of its own; the request it follows is answered. */
    @Override
    public void read(PacketReader r) {
        throw new IllegalStateException("a parameter call has no reply of its own");
    }
}

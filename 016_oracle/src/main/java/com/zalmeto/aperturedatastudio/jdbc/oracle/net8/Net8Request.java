package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

/**
 * A LOB operation (a function call, message 3). The body: operation (int), locator (int length and
 * bytes), offset (long), amount flag and amount (byte, long), LOB type (byte), duration (int),
 * charset flag and id (byte, short), options (int count and ints), transfer mode (byte). The reply
 * gives back the locator (int length and bytes) and the amount (long).
 */
public class Net8Request extends CursorMessage {
    /** The function code of LOB operations. */
    static final int LOB_FUNCTION = 96;

    public int operation;
    public byte[] locatorBytes;
    public int locatorLength;
    public long offset;
    public boolean sendAmount;
    public long amount;
    public int lobType;
    public int duration;
    public boolean hasCharsetId;
    public short charsetId;
    public boolean sendOptions;
    public int optionCount;
    public int[] options;
    public int transferMode;

    public Net8Request() {
        messageType = 3;
        cursorId = LOB_FUNCTION;
    }

    public void init(int operation, OracleImplConnection connection, byte[] locator, int locatorLength) {
        this.operation = operation;
        this.locatorBytes = locator;
        this.locatorLength = locatorLength;
        offset = 0;
        sendAmount = false;
        amount = 0;
        lobType = 0;
        duration = 0;
        hasCharsetId = false;
        charsetId = 0;
        sendOptions = false;
        optionCount = 0;
        options = null;
        transferMode = 0;
    }

    @Override
    public void write(PacketWriter w) throws ConversionException {
        w.writeInt(operation);
        w.writeInt(locatorBytes == null ? 0 : locatorLength);
        if (locatorBytes != null)
            w.writeBytes(locatorBytes, 0, locatorLength);
        w.writeLong(offset);
        w.writeByte((byte) (sendAmount ? 1 : 0));
        w.writeLong(amount);
        w.writeByte((byte) lobType);
        w.writeInt(duration);
        w.writeByte((byte) (hasCharsetId ? 1 : 0));
        w.writeShort(charsetId);
        int count = options == null ? 0 : sendOptions ? optionCount : options.length;
        w.writeInt(count);
        for (int i = 0; i < count; i++)
            w.writeInt(options[i]);
        w.writeByte((byte) transferMode);
    }

    @Override
    public void read(PacketReader r) throws ConversionException, SQLException {
        int n = r.readInt();
        if (n > 0) {
            locatorBytes = new byte[n];
            locatorLength = n;
            r.readBytes(locatorBytes, 0, n);
        }
        amount = r.readLong();
    }
}

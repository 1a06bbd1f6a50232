package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

/**
 * The status part of a reply: error code (int), then, when it is not 0, the SQL state and the
 * message (each a short length and bytes).
 */
public class Net8Response {
    public int errorCode;
    public String errorMessage;
    private String sqlState;

    public void read(PacketReader r) throws ConversionException, SQLException {
        errorCode = r.readInt();
        if (errorCode != 0) {
            sqlState = r.readString(r.readShort());
            errorMessage = r.readString(r.readShort());
        } else {
            sqlState = null;
            errorMessage = null;
        }
    }

    public String getSQLState() {
        return sqlState;
    }
}

/*
 * Reads a version reply from the session reader into public fields. receive fills serverVersion
 * and serverFlags from one byte each, then reads a short and passes it to readString as the length
 * of serverBanner. Any ConversionException becomes SQLException.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

public class ServerVersionResponse {
    private static String footprint = "$Revision$";
    private Net8Connection session;
    private PacketReader reader;
    private PacketWriter writer;
    public int serverVersion;
    public int serverFlags;
    public String serverBanner;

    public ServerVersionResponse(Net8Connection session) {
        this.session = session;
        reader = this.session.getReader();
        writer = this.session.getWriter();
    }

    public void start() throws SQLException {
    }

    public void receive() throws SQLException {
        try {
            // Order matters: each read advances the reader, and the two single bytes come before
            // the banner's short length.
            serverVersion = reader.readByte();
            serverFlags = reader.readByte();
            
            short header = reader.readShort();
            serverBanner = reader.readString(header);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

}

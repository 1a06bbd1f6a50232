/*
 * Reads a server name from the session reader: receive takes a short, passes it to readString as
 * the length and stores the result in serverName, converting any ConversionException to
 * SQLException.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

public class ServerNameResponse {
    private static String footprint = "$Revision$";
    private Net8Connection session;
    private PacketReader reader;
    private PacketWriter writer;
    public String  serverName;

    public ServerNameResponse(Net8Connection session) {
        this.session = session;
        reader = this.session.getReader();
        writer = this.session.getWriter();
    }

    public void start() throws SQLException {
    }

    public void receive() throws SQLException {
        try {
            // The short read first is the length passed to readString, and the string follows it
            // directly.
            short header = reader.readShort();
            serverName = reader.readString(header);
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The buffered stream a client writes its requests to the server's socket through; a request is
 * sent whole when it is flushed.
 */
public class SocketOutput extends BufferedOutputStream {

    public SocketOutput(OutputStream out) {
        super(out, 8192);
    }
}

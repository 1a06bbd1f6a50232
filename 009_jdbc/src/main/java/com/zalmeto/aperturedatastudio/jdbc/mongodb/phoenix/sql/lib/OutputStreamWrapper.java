package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.io.OutputStream;

/**
 * The buffered data output of the engine's network protocol (HSQLDB's DataOutputStream).
 */
public class OutputStreamWrapper extends org.hsqldb.lib.DataOutputStream {

    public OutputStreamWrapper(OutputStream out) {
        super(out);
    }
}

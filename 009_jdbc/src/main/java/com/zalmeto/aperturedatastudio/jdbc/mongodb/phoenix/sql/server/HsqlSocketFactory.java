package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server;

/**
 * Plain or TLS sockets for the engine's network protocol, from HSQLDB's own factory:
 * getInstance(boolean tls).
 */
public class HsqlSocketFactory extends org.hsqldb.server.HsqlSocketFactory {
    protected HsqlSocketFactory() throws Exception {
        super();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Kept at this location for code that still refers to it; use
 * com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server instead.
 */
@Deprecated
public class Server extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server {

}

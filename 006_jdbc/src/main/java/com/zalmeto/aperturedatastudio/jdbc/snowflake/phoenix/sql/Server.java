/*
 * Deprecated subclass of the server package's Server, adding no members.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

@Deprecated
public class Server extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.server.Server {

}

/*
 * Subclass of the server package's Server that adds no members.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

public class BrokerServer extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.server.Server {

}

/*
 * A Server subclass that adds no members of its own.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

public class BrokerServer extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server {

}

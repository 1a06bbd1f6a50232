/*
 * Subclasses the shared server class without adding or overriding any members.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

public class BrokerServer extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server {
}

/*
 * Deprecated subclass of the shared server class that adds and overrides nothing.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql;

@Deprecated
public class Server extends com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.server.Server {
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.server;

/**
 * The engine's network server. The engine derives from HSQLDB 2.x, whose server serves here;
 * main(String[]) is its command line.
 */
public class Server extends org.hsqldb.server.Server {
}

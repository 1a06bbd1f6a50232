package com.zalmeto.aperturedatastudio.jdbc.broker;

/**
 * This class contains constants required by all the classes of the Broker. Property names, Option names and
 * Version numbers are defined here.
 */
public class BrokerConstants {
	private BrokerConstants() {
	}

	public static final String BROKER_LOGGING_FILE = "ddbrokerlogging.properties";
	public static final String LOGGING_FILE = "ddlogging.properties";

	/**
	 * These constants provides common configuration and logging identifiers.
	 */
	public static final String BROKER_LOGGER_NAME = "datadirect.cloud.broker";

	public static final String JVM_CLASSPATH_OPTION = "JVMCLASSPATH";
	public static final String JVM_PATH_OPTION = "JVMPATH";
	public static final String JVM_ARGS_OPTION = "JVMARGS";
	public static final String BROKER_PORT_OPTION = "BROKERPORTNUMBER";
	public static final String MAX_CONNECTIONS_OPTION = "MAXCONNECTIONSPERSERVER";
	public static final String SERVER_LISTENER_PORT_OPTION = "SERVERLISTENERPORT";
	public static final String BROKER_PING_INTERVAL_OPTION = "BROKERPINGINTERVAL";
	public static final String SERVER_LAUNCH_TIMEOUT_OPTION = "SERVERLAUNCHTIMEOUT";
	public static final String SERVER_IDLE_TIMEOUT_OPTION = "SERVERIDLETIMEOUT";
	public static final String BROKER_IDLE_TIMEOUT_OPTION = "BROKERIDLETIMEOUT";

	/*
	 * These constants declare the well known and defined messages and responses between the JDBC broker,
	 * clients and data server instances.
	 */
	public static final int PROTOCOL_VERSION_1 = 1;
	public static final int PROTOCOL_VERSION_2 = 2;

	public static final int MESSAGE_TYPE_CONNECTION_REQUEST = 1;
	public static final int MESSAGE_TYPE_CONNECTION_REPLY = 2;
	public static final int MESSAGE_TYPE_PING = 3;

	public static final int MAX_MESSAGE_SIZE = 128;
	public static final int MESSAGE_HEADER_SIZE = 6;
}

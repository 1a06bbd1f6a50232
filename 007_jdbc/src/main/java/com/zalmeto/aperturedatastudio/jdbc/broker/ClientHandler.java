package com.zalmeto.aperturedatastudio.jdbc.broker;

import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.ProtocolChannel;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.SocketUtil;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is a runnable which handles the initial communication between the broker and the JDBC DataDirect
 * Driver Client. It replies to the client with the address and port to reach the Data Server Instance.
 */
public class ClientHandler implements Runnable {

	final boolean isWindows = (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);

	ClientListener listener;
	ProtocolChannel protocol;
	Socket socket;
	Broker broker;
	BrokerLogger log;

	public ClientHandler(Broker broker, ClientListener listener, Socket socket) {
		this.broker = broker;
		this.listener = listener;
		this.socket = socket;
		log = new BrokerLogger(Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME));
		protocol = new ProtocolChannel(log);
		log.addText("ClientSideThread created: " + Thread.currentThread().getName()).log(Level.FINE,
				"BrokerClientSideThread");
	}

	void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Finds or starts a data server for the request and writes the connection reply message.
	 *
	 * @param uuid the request id
	 * @param driverBuild the driver build string
	 * @param serverJvmPath the JVM path for the data server
	 * @param serverJvmArgs the JVM arguments for the data server
	 * @param serverJvmClasspath the JVM classpath for the data server
	 */
	private void handleConnectionRequest(String uuid, String driverBuild, String serverJvmPath, String serverJvmArgs,
			String serverJvmClasspath) {

		/*
		 * Parse the driver name from the DriverBuild string, e.g.
		 * [dd-messages][Caché JDBC Driver]Driver Version: 5.1.0.000156 (8.0.1)
		 */
		Socket dbSrvrLauncher = null;
		String serverSocket = null;

		Matcher m = Pattern.compile("^\\[[^\\]]+\\]\\[(.+) [JO]DBC Driver\\]Driver Version: ([^ ]+) \\(([^)]+)\\)$")
				.matcher(driverBuild);
		m.matches();
		String driverName = m.group(1);

		String jvmParms = serverJvmPath + '|' + serverJvmArgs + '|' + serverJvmClasspath;

		// Start or find server
		DataServerInfo serverInfo = broker.activeServerMap.findOrStartServer(jvmParms, driverName, serverJvmPath,
				serverJvmArgs, serverJvmClasspath, log);

		// connection reply message
		protocol.startMessage(BrokerConstants.PROTOCOL_VERSION_1, 129);
		protocol.writeString(uuid);
		protocol.writeString(serverInfo.serverHost);
		protocol.writeInt(serverInfo.serverPort);

		if (null == serverInfo.serverHost) {
			// Data Server failed to register itself
			if (log.isSevereLoggable()) {
				log.startLogMessage("Connection Reply message. ");
				log.addText("Timeout waiting for Data Server initialization.");
				log.addLogPair("UUID", uuid);
				log.addLogPair("Server Host", serverInfo.serverHost);
				log.addValuePair("Server Listener", serverInfo.serverPort);
				log.log(Level.SEVERE, "connectionRequest_ConnectProtocol_V1.run");
			}
		} else if (log.isInfoLoggable()) {
			log.startLogMessage("Connection Reply message. ");
			log.addText("Received Data Server initialization message.");
			log.addLogPair("UUID", uuid);
			log.addLogPair("Server Host", serverInfo.serverHost);
			log.addValuePair("Server Listener", serverInfo.serverPort);
			log.log(Level.INFO, "connectionRequest_ConnectProtocol_V1.run");
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		String uuid;
		String driverBuild;
		String serverJvmPath;
		String serverJvmArgs;
		int protocolVersion;
		int messageType;

		log.addText("ClientSideThread started: " + Thread.currentThread().getName())
				.log(Level.FINE, "BrokerClientSideThread");

		try {
			socket.getOutputStream();
			socket.getInputStream();

			// Read the connection request protocol message.
			protocol.readMessage(socket);

			// Determine message type and determine action.
			protocolVersion = protocol.getProtocolVersion();
			messageType = protocol.getMessageType();

			// The first message processed must be a connection request.
			if (messageType != BrokerConstants.MESSAGE_TYPE_CONNECTION_REQUEST) {
				if (log.isSevereLoggable()) {
					log.startLogMessage("Protocol Error. ");
					log.addText("Incoming message is not of type ConnectionRequest");
					log.addValuePair("Message Type", messageType);
					log.log(Level.SEVERE, "BrokerClientSideThread.run");
				}
				return;
			}

			// Process the protocol message. Use the protocol version to
			// determine what series of steps to take.
			switch (protocolVersion) {
			case BrokerConstants.PROTOCOL_VERSION_1:
				uuid = protocol.readString();
				driverBuild = protocol.readString();
				serverJvmPath = protocol.readString();
				serverJvmArgs = protocol.readString();
				String serverJvmClasspath = protocol.readString();

				if (log.isInfoLoggable()) {
					log.startLogMessage("Connection Request");
					log.addLogPair("UUID", uuid);
					log.addLogPair("Driver Build", driverBuild);
					log.addLogPair("ServerJVMPath", serverJvmPath);
					log.addLogPair("ServerJVMArgs", serverJvmArgs);
					log.addLogPair("ServerJVMClasspath", serverJvmClasspath);
					log.log(Level.INFO, "BrokerClientSideThread.run");
				}
				// Handle connection request
				handleConnectionRequest(uuid, driverBuild, serverJvmPath, serverJvmArgs, serverJvmClasspath);
				// Write the Outbound message
				protocol.sendMessage(socket);
				break;
			default:
				// Invalid protocol
				if (log.isSevereLoggable()) {
					log.startLogMessage("Protocol Error. ");
					log.addText("Incoming message has an invalid protocol version");
					log.addValuePair("Protocol Version", protocolVersion);
					log.log(Level.SEVERE, "BrokerClientSideThread.run");
				}
				break;
			}
		} catch (Exception e) {
			if (log.isSevereLoggable()) {
				log.startLogMessage("Communication Error. ");
				log.addText("Unable to communicate with Client. ");
				log.addText(e.getMessage());
				log.addText("Exit thread.");
				log.log(Level.SEVERE, "BrokerClientSideThread.run");
			}
		} finally {
			SocketUtil.closeSocket(socket);
			log.addText("ClientSideThread finished: " + Thread.currentThread().getName()).log(Level.FINE,
					"BrokerClientSideThread");
		}
	}
}

package com.zalmeto.aperturedatastudio.jdbc.broker;

import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * A class to hold information about data server instances managed by the Broker process.
 */
public class DataServerInfo {
	/*
	 * The lookup key used by hash maps and the like to locate an instance of this class.
	 */
	String lookupKey;

	/*
	 * An id unique to the server, useful mostly for logging and debugging purposes.
	 */
	int serverId;

	/*
	 * The host (should be resolvable) for the server.
	 */
	String serverHost;

	/*
	 * The listener port for this data server instance.
	 */
	int serverPort;

	/*
	 * The broker for which this server instance is associated.
	 */
	Broker broker;

	/*
	 * The socket.
	 */
	Socket socket;
	/*
	 * Some statistics:
	 *
	 * connectionCount - how many connections have we handled by this server maxConnections - how many
	 * connections do we allow before this server is maxed out the associated server inUse - is the server
	 * currently being used to service a request state - what is the state of this data server
	 */

	int connectionCount;
	int maxConnections;
	boolean inUse;
	long idleSince;
	long startTime;
	long bytesSent;
	long bytesReceived;
	long messagesHandled;

	/**
	 * A list of drivers which this instance has serviced.
	 */
	List<String> driverBuilds = Collections.synchronizedList(new ArrayList<>());

	ServerState state = ServerState.STARTING;

	enum ServerState {
		STARTING("STARTING"), RUNNING("RUNNING"), AGING("AGING"), SHUTDOWN("SHUTDOWN");
		String label;

		ServerState(String label) {
			this.label = label;
		}

		String getName() {
			return label;
		}
	}

	Process process;

	DataServerInfo(Broker broker, String lookupKey, String driverBuild) {
		this.lookupKey = lookupKey;
		driverBuilds.add(driverBuild);
		connectionCount = 1;
		this.broker = broker;
		this.maxConnections = broker.brokerConfig.maxConnectionsPerServer;
	}

	void updateStatistics(boolean inUse, long serverIdleSince, long bytesSentL, long bytesRcvdL, long messagesHndld,
			BrokerLogger log) {
		// What is the state of the server.
		int serverIdleTime = 0;

		if (startTime != 0) {
			// Mark time for idle detection
			if (!inUse) {
				// Record when the idle period started, else compute the idle time in seconds.
				if (idleSince == 0) {
					this.idleSince = serverIdleSince;
				} else {
					serverIdleTime = (int) ((serverIdleSince - idleSince) / 1000);
				}
			} else {
				this.idleSince = 0;
			}

			// Status check for Running Instances
			if (state == ServerState.RUNNING) {
				if (serverIdleTime > broker.brokerConfig.serverIdleTimeout) {
					if (log.isInfoLoggable()) {
						log.startLogMessage("Data Server had no active connections for the timeout period, shut it down.");
						logStatus(log);
						log.log(Level.INFO, "BrokerDataServer.updateStatistics");
					}
					broker.activeServerMap.removeServer(lookupKey);
					this.state = ServerState.SHUTDOWN;
				}
			}
			// Status check for Aging Servers.(maxed out instance not yet shut down)
			else if (state == ServerState.AGING && !inUse) {
				if (log.isInfoLoggable()) {
					log.startLogMessage("Aging Data Server has no active connection, shut it down.");
					logStatus(log);
					log.log(Level.INFO, "BrokerDataServer.updateStatistics");
				}
				broker.agingServers.remove(this);
				this.state = ServerState.SHUTDOWN;
			} else if (log.isInfoLoggable()) {
				log.startLogMessage("Server statistics.");
				logStatus(log);
				log.log(Level.INFO, "BrokerDataServer.updateStatistics");
			}
			this.inUse = inUse;
		}
		// Initialization of BrokerDataServer
		else {
			this.startTime = serverIdleSince;
			if (log.isInfoLoggable()) {
				log.startLogMessage("Server statistics.");
				logStatus(log);
				log.log(Level.INFO, "BrokerDataServer.updateStatistics");
			}
		}
		this.inUse = inUse;
		this.bytesSent = bytesSentL;
		this.bytesReceived = bytesRcvdL;
		this.messagesHandled = messagesHndld;
	}

	void shutdown(BrokerLogger log) {
		state = ServerState.SHUTDOWN;
		if (log.isInfoLoggable()) {
			log.startLogMessage("Something happened to the BrokerDataServer.");
			logStatus(log);
			log.log(Level.INFO, "BrokerDataServer.shutdown");
		}
		broker.activeServerMap.removeServer(lookupKey);
	}

	boolean servesDriver(String driverBuild) {
		return driverBuilds.contains(driverBuild);
	}

	void addDriver(String driverBuild) {
		driverBuilds.add(driverBuild);
	}

	void incrementConnectionCount(BrokerLogger log) {
		connectionCount++;
		if (connectionCount >= maxConnections) {
			// Move from the active servers to the aging servers
			broker.activeServerMap.removeServer(lookupKey);
			if (log.isInfoLoggable()) {
				log.startLogMessage("Max allowed connections achieved by Data Server, move server from Active to Aging");
				logStatus(log);
				log.log(Level.INFO, "BrokerDataServer.incrementConnectionCount");
			}
			state = ServerState.AGING;
			broker.agingServers.add(this);
		}
	}

	void logStatus(BrokerLogger log) {
		log.addValuePair("Server ID", this.serverId);
		log.addLogPair("Lookup Key", lookupKey);
		log.addLogPair("Server Start", BrokerLogger.formatTime(startTime));
		log.addLogPair("Server Address", serverHost + ':' + serverPort);
		log.addValuePair("Connections Sent", connectionCount);
		log.addValuePair("Connections Allowed", maxConnections);
		log.addLogPair("Server Inuse", inUse);
		log.addLogPair("ServerState", state.getName());
		log.addValuePair("Drivers Serviced", driverBuilds);
	}
}

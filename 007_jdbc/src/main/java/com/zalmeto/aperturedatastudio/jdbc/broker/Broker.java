package com.zalmeto.aperturedatastudio.jdbc.broker;

import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.ProtocolChannel;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.SocketUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The broker process. Clients ask it on the broker port for a data server; it finds a running one or
 * starts a new data-server JVM and answers with its host and port (see {@link ClientHandler}).
 * <p>
 * A started data server gets the arguments --BROKERPORTNUMBER=(the broker's server listener port) and
 * --SERVERID=(its id). It connects to that port and registers with a message of type
 * MESSAGE_TYPE_CONNECTION_REPLY holding its id, host and listener port, and keeps the socket open.
 * Every BROKERPINGINTERVAL seconds the broker sends a MESSAGE_TYPE_PING on it; the answer (type 0x80 |
 * MESSAGE_TYPE_PING) holds in-use (int 0/1), bytes sent, bytes received and messages handled (longs),
 * which drive the idle and aging bookkeeping of {@link DataServerInfo}. With no data server left for
 * BROKERIDLETIMEOUT seconds (0: never) the broker shuts down.
 */
public class Broker {
	public enum State {
		STARTING, RUNNING, SHUTTING_DOWN
	}

	static final String SERVER_ID_OPTION = "SERVERID";

	volatile State state = State.STARTING;
	final BrokerConfig brokerConfig;
	final ServerMap activeServerMap = new ServerMap();
	final List<DataServerInfo> agingServers = Collections.synchronizedList(new ArrayList<>());
	final WaitNotify brokerWaitNotify = new WaitNotify();
	private final BrokerLogger log = new BrokerLogger(Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME));
	private ServerSocket serverListener;
	private int nextServerId = 1;
	private final Map<Integer, DataServerInfo> launching = Collections.synchronizedMap(new HashMap<>());

	public Broker(BrokerConfig brokerConfig) {
		this.brokerConfig = brokerConfig;
	}

	public static void main(String[] args) throws IOException {
		BrokerConfig config = new BrokerConfig(Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME));
		if (!config.parseArgs(args) || config.brokerPort < 1) {
			System.err.println("Usage: Broker --" + BrokerConstants.BROKER_PORT_OPTION + "=port [--OPTION=value ...]");
			System.exit(1);
		}
		Broker broker = new Broker(config);
		broker.start();
		broker.waitForShutdown();
		System.exit(0);
	}

	/** Opens the server listener and starts the client listener on the broker port. */
	public void start() throws IOException {
		serverListener = new ServerSocket(brokerConfig.serverListenerPort);
		daemon(this::acceptServers, "Broker Server Listener");
		state = State.RUNNING;
		daemon(new ClientListener(this, Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME)), "Broker Client Listener");
	}

	private static void daemon(Runnable task, String name) {
		Thread th = new Thread(task, name);
		th.setDaemon(true);
		th.start();
	}

	public int getServerListenerPort() {
		return serverListener.getLocalPort();
	}

	/** Pings the data servers every ping interval until the broker shuts down, then stops them. */
	public void waitForShutdown() {
		long idleSince = System.currentTimeMillis();
		while (state != State.SHUTTING_DOWN) {
			brokerWaitNotify.waitFor(brokerConfig.brokerPingInterval * 1000L);
			List<DataServerInfo> servers = allServers();
			servers.stream().filter(info -> info.socket != null).forEach(this::pingServer);
			if (!servers.isEmpty() || !launching.isEmpty()) {
				idleSince = System.currentTimeMillis();
			} else if (brokerConfig.brokerIdleTimeout > 0
					&& System.currentTimeMillis() - idleSince > brokerConfig.brokerIdleTimeout * 1000L) {
				if (log.isInfoLoggable()) {
					log.startLogMessage("No Data Server for the idle timeout period, shut down the Broker.");
					log.log(Level.INFO, "Broker.waitForShutdown");
				}
				state = State.SHUTTING_DOWN;
			}
		}
		allServers().forEach(info -> {
			info.shutdown(log);
			agingServers.remove(info);
			stopServer(info);
		});
		try {
			serverListener.close();
		} catch (IOException ignore) {
		}
	}

	public void shutdown() {
		state = State.SHUTTING_DOWN;
		brokerWaitNotify.wakeUp();
	}

	private List<DataServerInfo> allServers() {
		List<DataServerInfo> servers = activeServerMap.values();
		synchronized (agingServers) {
			servers.addAll(agingServers);
		}
		return servers;
	}

	private void pingServer(DataServerInfo info) {
		ProtocolChannel channel = new ProtocolChannel(log);
		try {
			synchronized (info) {
				channel.startMessage(BrokerConstants.PROTOCOL_VERSION_1, BrokerConstants.MESSAGE_TYPE_PING);
				channel.sendMessage(info.socket);
				channel.readMessage(info.socket);
			}
			if (channel.getMessageType() != (0x80 | BrokerConstants.MESSAGE_TYPE_PING))
				throw new IOException("Unexpected message type " + channel.getMessageType());
			info.updateStatistics(channel.readInt() != 0, System.currentTimeMillis(), channel.readLong(),
					channel.readLong(), channel.readLong(), log);
		} catch (IOException e) {
			info.shutdown(log);
			agingServers.remove(info);
		}
		if (info.state == DataServerInfo.ServerState.SHUTDOWN)
			stopServer(info);
	}

	private void stopServer(DataServerInfo info) {
		SocketUtil.closeSocket(info.socket);
		if (info.process != null)
			info.process.destroy();
	}

	/** Accepts the registration of started data servers on the server listener port. */
	private void acceptServers() {
		while (!serverListener.isClosed()) {
			Socket socket = null;
			try {
				socket = serverListener.accept();
				ProtocolChannel channel = new ProtocolChannel(log);
				channel.readMessage(socket);
				DataServerInfo info = channel.getMessageType() == BrokerConstants.MESSAGE_TYPE_CONNECTION_REPLY
						? launching.remove(channel.readInt())
						: null;
				if (info == null) {
					SocketUtil.closeSocket(socket);
					continue;
				}
				synchronized (info) {
					info.serverHost = channel.readString();
					info.serverPort = channel.readInt();
					info.socket = socket;
					info.updateStatistics(false, System.currentTimeMillis(), 0, 0, 0, log);
					info.state = DataServerInfo.ServerState.RUNNING;
					info.notifyAll();
				}
			} catch (IOException e) {
				SocketUtil.closeSocket(socket);
			}
		}
	}

	/**
	 * Starts a data server JVM: the java executable of jvmPath (else of the broker's JVMPATH, else of the
	 * running Java), the arguments jvmArgs (JVM options, main class and its arguments) after -cp
	 * classpath, then the broker port and server id options; and waits for it to register.
	 */
	private void startServer(DataServerInfo info, String jvmPath, String jvmArgs, String classpath, BrokerLogger log) {
		File javaHome = jvmPath != null && !jvmPath.isEmpty() ? new File(jvmPath)
				: brokerConfig.jvmPath != null ? brokerConfig.jvmPath : BrokerConfig.findJavaHome();
		String java = javaHome == null ? null : BrokerConfig.findJavaExecutable(javaHome);
		List<String> command = new ArrayList<>();
		command.add(java == null ? null : new File(new File(javaHome, "bin"), java).getAbsolutePath());
		command.add("-cp");
		command.add(classpath != null && !classpath.isEmpty() ? classpath : brokerConfig.jvmClasspath);
		for (String arg : (jvmArgs != null ? jvmArgs : brokerConfig.jvmArgs != null ? brokerConfig.jvmArgs : "").trim().split("\\s+"))
			if (!arg.isEmpty())
				command.add(arg);
		command.add(String.format("--%s=%d", BrokerConstants.BROKER_PORT_OPTION, getServerListenerPort()));
		command.add(String.format("--%s=%d", SERVER_ID_OPTION, info.serverId));
		launching.put(info.serverId, info);
		try {
			if (java == null)
				throw new IOException("No java executable in " + javaHome);
			info.process = new ProcessBuilder(command).directory(brokerConfig.userDir).inheritIO().start();
			long deadline = System.currentTimeMillis() + brokerConfig.serverLaunchTimeout * 1000L;
			synchronized (info) {
				for (long wait; info.serverHost == null && (wait = deadline - System.currentTimeMillis()) > 0;)
					info.wait(wait);
			}
		} catch (IOException | InterruptedException e) {
			if (log.isSevereLoggable()) {
				log.startLogMessage("Could not start Data Server.");
				log.addText(String.valueOf(e.getMessage()));
				log.log(Level.SEVERE, "Broker.startServer");
			}
		}
		if (info.serverHost == null) {
			launching.remove(info.serverId);
			info.shutdown(log);
			stopServer(info);
		}
	}

	/** The active data servers by lookup key (JVM path, arguments and classpath). */
	class ServerMap {
		private final Map<String, DataServerInfo> servers = new HashMap<>();

		synchronized DataServerInfo findOrStartServer(String lookupKey, String driverName, String jvmPath,
				String jvmArgs, String classpath, BrokerLogger log) {
			DataServerInfo info = servers.get(lookupKey);
			if (info != null) {
				if (!info.servesDriver(driverName))
					info.addDriver(driverName);
				info.incrementConnectionCount(log);
				return info;
			}
			info = new DataServerInfo(Broker.this, lookupKey, driverName);
			info.serverId = nextServerId++;
			servers.put(lookupKey, info);
			startServer(info, jvmPath, jvmArgs, classpath, log);
			return info;
		}

		synchronized void removeServer(String lookupKey) {
			servers.remove(lookupKey);
		}

		synchronized List<DataServerInfo> values() {
			return new ArrayList<>(servers.values());
		}
	}

	/** Lets the broker's main thread sleep until the next ping or until woken. */
	static class WaitNotify {
		private boolean woken;

		synchronized void waitFor(long millis) {
			try {
				if (!woken)
					wait(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			woken = false;
		}

		synchronized void wakeUp() {
			woken = true;
			notifyAll();
		}
	}
}

package com.zalmeto.aperturedatastudio.jdbc.broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.ProtocolChannel;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class BrokerTest {
	private static final Logger LOGGER = Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME);

	private static BrokerConfig config(String... args) {
		BrokerConfig config = new BrokerConfig(LOGGER);
		assertTrue(config.parseArgs(args));
		return config;
	}

	/** The client listener opens its port on its own thread: wait for it. */
	private static Socket connect(int brokerPort) throws Exception {
		for (int attempt = 0;; attempt++) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), brokerPort);
			} catch (java.net.ConnectException e) {
				if (attempt == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** Sends a connection request and returns the reply: host and port. */
	private static Object[] request(int brokerPort, String uuid) throws Exception {
		return request(brokerPort, uuid, System.getProperty("java.home"));
	}

	private static Object[] request(int brokerPort, String uuid, String jvmPath) throws Exception {
		BrokerLogger log = new BrokerLogger(LOGGER);
		try (Socket socket = connect(brokerPort)) {
			ProtocolChannel channel = new ProtocolChannel(log);
			channel.startMessage(BrokerConstants.PROTOCOL_VERSION_1, BrokerConstants.MESSAGE_TYPE_CONNECTION_REQUEST);
			channel.writeString(uuid);
			channel.writeString("[dd-messages][Informix JDBC Driver]Driver Version: 1.0.0 (1)");
			channel.writeString(jvmPath);
			channel.writeString("stubs.p007.DataServerStandIn");
			channel.writeString(System.getProperty("java.class.path"));
			channel.sendMessage(socket);
			channel.readMessage(socket);
			assertEquals(129, channel.getMessageType());
			assertEquals(uuid, channel.readString());
			return new Object[] { channel.readString(), channel.readInt() };
		}
	}

	@Test
	void brokerStartsFindsAndAgesDataServers() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Broker broker = new Broker(config("--BROKERPORTNUMBER=" + port, "--MAXCONNECTIONSPERSERVER=2",
				"--SERVERLAUNCHTIMEOUT=60"));
		broker.start();
		Thread main = new Thread(broker::waitForShutdown);
		main.start();
		try {
			Object[] first = request(port, "u1");
			assertNotNull(first[0]);
			assertTrue((Integer) first[1] > 0);
			// same JVM settings: the running server is found; its second connection reaches the maximum
			assertArrayEquals(first, request(port, "u2"));
			assertEquals(1, broker.agingServers.size());
			// the aged server takes no more connections: a new one is started
			assertNotEquals(first[1], request(port, "u3")[1]);
		} finally {
			broker.shutdown();
			main.join(10000);
		}
		assertFalse(main.isAlive());
	}

	@Test
	void aServerThatCannotStartIsDroppedAndTheBrokerStops() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Broker broker = new Broker(config("--BROKERPORTNUMBER=" + port, "--BROKERIDLETIMEOUT=1", "--BROKERPINGINTERVAL=1"));
		broker.start();
		Thread main = new Thread(broker::waitForShutdown);
		main.start();
		try {
			// a JVM path that holds no java: the reply names no host, and the entry is not kept
			String noJava = System.getProperty("java.io.tmpdir");
			assertNull(request(port, "u1", noJava)[0]);
			assertTrue(broker.activeServerMap.values().isEmpty());
			main.join(10000);
			assertFalse(main.isAlive());
		} finally {
			broker.shutdown();
			main.join(10000);
		}
	}

	@Test
	void clientListenerQueuesHandlers() {
		Broker broker = new Broker(config());
		ClientListener listener = new ClientListener(broker, LOGGER);
		assertTrue(listener.threadPool.getQueue().offer(new ClientHandler(broker, listener, null)));
		listener.threadPool.shutdownNow();
	}

	@Test
	void idleAndAgingServersAreShutDown() {
		Broker broker = new Broker(config("--SERVERIDLETIMEOUT=1"));
		BrokerLogger log = new BrokerLogger(LOGGER);
		DataServerInfo running = new DataServerInfo(broker, "k", "d");
		running.updateStatistics(false, 1000, 0, 0, 0, log);
		running.state = DataServerInfo.ServerState.RUNNING;
		running.updateStatistics(false, 2000, 0, 0, 0, log);
		running.updateStatistics(false, 3000, 0, 0, 0, log);
		assertEquals(DataServerInfo.ServerState.RUNNING, running.state);
		running.updateStatistics(false, 4500, 0, 0, 0, log);
		assertEquals(DataServerInfo.ServerState.SHUTDOWN, running.state);

		DataServerInfo aging = new DataServerInfo(broker, "k2", "d");
		aging.updateStatistics(true, 1000, 0, 0, 0, log);
		aging.maxConnections = 2;
		aging.incrementConnectionCount(log);
		assertTrue(broker.agingServers.contains(aging));
		aging.updateStatistics(true, 2000, 0, 0, 0, log);
		assertEquals(DataServerInfo.ServerState.AGING, aging.state);
		aging.updateStatistics(false, 3000, 0, 0, 0, log);
		assertEquals(DataServerInfo.ServerState.SHUTDOWN, aging.state);
		assertFalse(broker.agingServers.contains(aging));
	}

	@Test
	void configFindsJavaAndRejectsBadOptions() {
		File javaHome = BrokerConfig.findJavaHome();
		assertNotNull(javaHome);
		assertNotNull(BrokerConfig.findJavaExecutable(javaHome));
		assertFalse(new BrokerConfig(LOGGER).parseArgs(new String[] { "--BROKERPORTNUMBER=70000" }));
		assertFalse(new BrokerConfig(LOGGER).parseArgs(new String[] { "--NOSUCHOPTION=1" }));
		assertFalse(new BrokerConfig(LOGGER).parseArgs(new String[] { "BROKERPORTNUMBER=1000" }));
	}

	@Test
	void builtCommandStartsBrokerWithItsOptions() {
		BrokerConfig config = config("--BROKERPORTNUMBER=10488", "--MAXCONNECTIONSPERSERVER=7");
		config.jvmPath = BrokerConfig.findJavaHome();
		config.jvmClasspath = System.getProperty("java.class.path");
		String[] command = config.buildCommand();
		int main = Arrays.asList(command).indexOf(Broker.class.getName());
		assertTrue(new File(command[0]).canExecute());
		BrokerConfig parsed = config(Arrays.copyOfRange(command, main + 1, command.length));
		assertEquals(10488, parsed.brokerPort);
		assertEquals(7, parsed.maxConnectionsPerServer);
	}
}

/*
 * Accepts client connections on the broker's configured port and runs a ClientHandler for each one
 * on a pool of 500 threads. The accept loop runs until accept throws an IOException. Then the
 * listener closes its server socket, sets the broker state to SHUTTING_DOWN and wakes the broker's
 * waiter.
 */
package com.zalmeto.aperturedatastudio.jdbc.broker;

import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class manages the client listener thread of the broker. It will wait for a connection from the
 * JDBC DataDirect Driver. After accepting a Socket connection it creates a {@link ClientHandler} and
 * executes it on a thread pool whose threads come from a {@link ClientThreadFactory}.
 */
public class ClientListener implements Runnable {
	Broker broker;
	Logger logger;
	ThreadPoolExecutor threadPool;
	BrokerLogger log;
	List<ClientHandler> clients = Collections.synchronizedList(new ArrayList<ClientHandler>());

	public ClientListener(Broker primaryBroker, Logger logUser) {
		broker = primaryBroker;
		logger = logUser;
		// Core and maximum size are both 500 and the queue holds 501 handlers. Once all threads
		// are busy and the queue is full, execute rejects the task, which under the default policy
		// throws RejectedExecutionException.
		threadPool = new ThreadPoolExecutor(500, 500, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(501), new ClientThreadFactory());
		log = new BrokerLogger(Logger.getLogger(BrokerConstants.BROKER_LOGGER_NAME));
	}

	@Override
	public void run() {
		Socket client = null;
		ServerSocket server = null;
		boolean waiting = true;
		try {
			try {
				server = new ServerSocket(broker.brokerConfig.brokerPort);
			} catch (IOException e) {
				if (log.isSevereLoggable()) {
					log.addText("Could not open Client Listener. ");
					log.addText(e.getMessage() + ". ");
					log.addText("Shut down Client Listener.");
					log.log(Level.SEVERE, "BrokerClientListener.run");
				}
				// Returning here skips the shutdown steps after the finally block, so a failed
				// open leaves the broker state unchanged.
				return;
			}
			if (log.isFinestLoggable()) {
				log.startLogMessage("Broker Client Listener Initialized");
				log.addValuePair("ClientListenerPort", server.getLocalPort());
				log.log(Level.FINEST, "BrokerClientListener.run");
			}
			while (waiting) {
				try {
					client = server.accept();
					if (log.isFinestLoggable()) {
						log.startLogMessage("Broker Client Listener Initialized. ");
						log.addText("Accept - ");
						log.addLogPair("Remote Client Address", client.getRemoteSocketAddress().toString());
						log.log(Level.FINEST, "BrokerClientListener.run");
					}

					ClientHandler clientZ = new ClientHandler(broker, this, client);
					// The listener keeps no reference to the accepted socket; ClientHandler.run
					// closes it in its own finally block.
					threadPool.execute(clientZ);
				} catch (IOException e) {
					if (log.isSevereLoggable()) {
						log.startLogMessage("Client Listener error. ");
						log.addText(e.getMessage() + ". ");
						log.addText("Shut down Client Listener.");
						log.log(Level.SEVERE, "BrokerClientListener.run");
					}
					// Any accept failure, including the server socket being closed, stops the
					// listener for good.
					waiting = false;
				}
			}
		} finally {
			if (server != null) {
				if (log.isFinestLoggable()) {
					log.startLogMessage("Client Server Listener closing");
					log.log(Level.FINEST, "BrokerClientListener.run");
				}
				try {
					server.close();
				} catch (IOException e) {
				} // ignored
				server = null;
			}
		}
		// Reached only after the accept loop has ended and the server socket is closed.
		broker.state = Broker.State.SHUTTING_DOWN;
		broker.brokerWaitNotify.wakeUp();
	}

	void trackClient(ClientHandler clientZ) {
		// Records at most 10 handlers; any later calls are ignored.
		if (clients.size() < 10)
			clients.add(clientZ);
	}

	class ClientThreadFactory implements ThreadFactory {
		/**
		 * The counter starts at 1, so the first thread is named "Client Thread1".
		 */
		int threadCount = 1;

		@Override
		public Thread newThread(Runnable r) {
			Thread th = new Thread(r);
			th.setName("Client Thread" + threadCount++);
			return th;
		}
	}

}

package com.zalmeto.aperturedatastudio.jdbc.broker;

import com.ddtek.portal.api.LoggerAPI;
import com.zalmeto.aperturedatastudio.jdbc.broker.utilities.BrokerLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The broker configuration. Options may be specified as parameters in the initialization call to start the
 * broker. The options that can be set are maximum number of connections to the data server, broker idle time,
 * server idle timeout, port address for the broker to listen on and the maximum time the broker will wait for
 * a server to start.
 */
public class BrokerConfig {
	public final LoggerAPI logger;
	public String jvmClasspath = null; // no default
	public File jvmPath = null;
	public String jvmArgs = null;
	public int brokerIdleTimeout = 60;
	public int brokerPort = -1;
	public int brokerPingInterval = 30;
	public int maxConnectionsPerServer = 5;
	public int serverIdleTimeout = 300;
	public int serverLaunchTimeout = 30;
	public static int defaultLaunchTimeout = 30;
	public int serverListenerPort = 0;
	public final File userDir = new File(System.getProperty("user.dir"));

	public BrokerConfig(Logger logger) {
		initializeLogging();
		this.logger = new BrokerLogger(logger);
	}

	public BrokerConfig(LoggerAPI logger) {
		this.logger = logger;
	}

	private void initializeLogging() {
		// Logging configuration file
		File loggingFile = new File(userDir, BrokerConstants.BROKER_LOGGING_FILE);

		if (!loggingFile.isFile()) {
			loggingFile = new File(this.userDir, BrokerConstants.LOGGING_FILE);
		}

		if (loggingFile.isFile()) {
			LogManager logManager = LogManager.getLogManager();
			try {
				try (InputStream inputStream = new FileInputStream(loggingFile)) {
					logManager.readConfiguration(inputStream);
				}
			} catch (SecurityException | IOException e) {
			}
		}
	}

	private static final Pattern ARG_PATTERN = Pattern.compile("^--([A-Za-z]+)=(.*)$");

	/**
	 * Applies the options given as --NAME=value arguments.
	 *
	 * @param BrokerArgs the arguments provided to start the Broker
	 *
	 * @return false if an argument is not a valid option
	 */
	public boolean parseArgs(String[] BrokerArgs) {

		for (String arg : BrokerArgs) {
			Matcher m = ARG_PATTERN.matcher(arg);
			boolean matched = m.matches();
			if (matched) {
				matched = applyOption(m.group(1), m.group(2));
			}
			if (!matched) {
				if (logger.isSevereLoggable()) {
					logger.startLogMessage("Configuration. Unknown option.");
					logger.addLogPair("arg", arg);
					logger.log(Level.SEVERE, "Broker.Initialize");
				}
				return false;
			}
		}

		return true;
	}

	public String[] buildCommand() {
		List<String> cmdArgs = new ArrayList<>();

		File binDir = new File(jvmPath, "bin");
		cmdArgs.add(new File(binDir, findJavaExecutable(jvmPath)).getAbsolutePath());
		cmdArgs.add("-cp");
		cmdArgs.add(jvmClasspath);
		cmdArgs.add(Broker.class.getCanonicalName());

		cmdArgs.add(String.format("--%s=%d", BrokerConstants.BROKER_IDLE_TIMEOUT_OPTION, brokerIdleTimeout));
		cmdArgs.add(String.format("--%s=%d", BrokerConstants.BROKER_PORT_OPTION, brokerPort));
		cmdArgs.add(String.format("--%s=%d", BrokerConstants.BROKER_PING_INTERVAL_OPTION, brokerPingInterval));
		cmdArgs.add(String.format("--%s=%d", BrokerConstants.MAX_CONNECTIONS_OPTION, maxConnectionsPerServer));
		cmdArgs.add(String.format("--%s=%d", BrokerConstants.SERVER_IDLE_TIMEOUT_OPTION, serverIdleTimeout));
		cmdArgs.add(String.format("--%s=%d", BrokerConstants.SERVER_LAUNCH_TIMEOUT_OPTION, serverLaunchTimeout));
		if (serverListenerPort > 0)
			cmdArgs.add(String.format("--%s=%d", BrokerConstants.SERVER_LISTENER_PORT_OPTION, serverListenerPort));

		if (jvmClasspath != null)
			cmdArgs.add(String.format("--%s=%s", BrokerConstants.JVM_CLASSPATH_OPTION, jvmClasspath));
		if (jvmArgs != null)
			cmdArgs.add(String.format("--%s=%s", BrokerConstants.JVM_ARGS_OPTION, jvmArgs));
		if (jvmPath != null)
			cmdArgs.add(String.format("--%s=%s", BrokerConstants.JVM_PATH_OPTION, jvmPath.getAbsolutePath()));

		return cmdArgs.toArray(new String[cmdArgs.size()]);
	}

	private static final boolean isWindowsFileSystem = !File.separator.equals("/");

	public static File findJavaHome() {
		// Look for JAVA_HOME Environment Variable specifying Java JRE
		String path = System.getenv("JAVA_HOME");
		if (path == null || !new File(path).isDirectory())
			path = System.getProperty("java.home");

		File binDir = path == null ? null : new File(path, "bin");
		String exeName = null;

		if (binDir != null && binDir.isDirectory()) {
			exeName = findJavaExecutable(binDir.getParentFile());
		}
		if (exeName == null) {
			return null;
		}
		return binDir.getParentFile();
	}

	/**
	 * Given the java install directory find and return name of executable.
	 *
	 * @param javaDir the java install directory
	 * @return the executable's file name, or null if none is found
	 */
	public static String findJavaExecutable(File javaDir) {
		// prefer javaw.exe on Windows
		File binDir = new File(javaDir, "bin");
		File exeName = null;

		if (isWindowsFileSystem) {
			exeName = new File(binDir, "javaw.exe");
			if (!exeName.isFile())
				exeName = new File(binDir, "java.exe");
		} else {
			exeName = new File(binDir, "java");
		}
		// confirm the executable file exists
		return exeName.isFile() ? exeName.getName() : null;
	}

	/**
	 * Gets the location (directory or jar file) the given class was loaded from.
	 *
	 * @return The classLocation value
	 */
	public static String getClassLocation(Class<?> classObject) {
		ClassLoader classLoader = classObject.getClassLoader();
		String classResourceName = classObject.getCanonicalName().replace('.', '/') + ".class";
		String classLocation = classResourceName;
		try {
			classLocation = URLDecoder.decode(classLoader.getResource(classResourceName).getPath(), "UTF-8");
		} catch (UnsupportedEncodingException ignore) {
		} // ignored

		/*
		 * extract the location part from the resource name location
		 */
		if (classLocation.indexOf('!') != -1) {
			classLocation = classLocation.substring(0, classLocation.indexOf("!/"));
			classLocation = classLocation.substring(isWindowsFileSystem ? "file:/".length() : "file:".length());
		} else {
			classLocation = classLocation.replace('/' + classResourceName, "");
			if (isWindowsFileSystem)
				classLocation = classLocation.substring(1); // strip '/'
		}

		/*
		 * ensure the correct file separators
		 */
		if (!File.separator.equals("/")) {
			classLocation = classLocation.replace('/', File.separator.charAt(0));
		}

		return classLocation;
	}

	/**
	 * Reads KEY=value lines from the given reader and applies the options to the configuration. Unknown
	 * entries are added as text to the log message.
	 *
	 * @return always true
	 */
	@SuppressWarnings("unused")
	private boolean loadConfigFile(Reader configReader) throws IOException {
		try (BufferedReader br = new BufferedReader(configReader)) {
			String line = br.readLine();
			while (line != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("//") || line.startsWith("#")) {
					// blanks or comments
				} else {
					int pos = line.indexOf('=');
					String key = line.substring(0, pos == -1 ? 0 : pos).toUpperCase().trim();
					String value = line.substring(pos + 1).trim();
					if (!applyOption(key, value)) {
						logger.addText(key + '=' + value + " - Unknown Broker configuration option");
					}
				}
				line = br.readLine();
			}
		}

		return true;

	}

	/**
	 * Sets the options for the Broker properties. option is the name of the option and value is the value to be
	 * applied to the option.
	 *
	 * @param option the option name
	 * @param value the option value
	 * @return true if the option is known and its value is valid
	 * @throws NumberFormatException
	 */
	private boolean applyOption(String option, String value) {
		boolean optionIsValid = false;
		int val = value.trim().matches("[0-9]+") ? Integer.parseInt(value.trim()) : -1;
		switch (option.toUpperCase()) {
		case BrokerConstants.BROKER_IDLE_TIMEOUT_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.BROKER_IDLE_TIMEOUT_OPTION, value);
			this.brokerIdleTimeout = val;
			optionIsValid = val > -1;
			break;

		case BrokerConstants.BROKER_PING_INTERVAL_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.BROKER_PING_INTERVAL_OPTION, value);
			this.brokerPingInterval = val;
			optionIsValid = val > -1;
			break;

		case BrokerConstants.BROKER_PORT_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.BROKER_PORT_OPTION, value);
			if (val < 1 || val > 65535) {
				if (logger.isSevereLoggable()) {
					logger.startLogMessage("Configuration");
					logger.addLogPair(BrokerConstants.BROKER_PORT_OPTION, value);
					logger.addText("Client Listener Port number out of range");
					logger.log(Level.SEVERE, "Broker.Initialize");
				}
				return false;
			}
			optionIsValid = true;
			this.brokerPort = val;
			break;

		case BrokerConstants.SERVER_IDLE_TIMEOUT_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.SERVER_IDLE_TIMEOUT_OPTION, value);
			this.serverIdleTimeout = val;
			optionIsValid = val > -1;
			break;

		case BrokerConstants.MAX_CONNECTIONS_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.MAX_CONNECTIONS_OPTION, value);
			this.maxConnectionsPerServer = val;
			optionIsValid = val > -1;
			break;

		case BrokerConstants.SERVER_LAUNCH_TIMEOUT_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.SERVER_LAUNCH_TIMEOUT_OPTION, value);
			this.serverLaunchTimeout = val;
			optionIsValid = val > -1;
			break;

		case BrokerConstants.SERVER_LISTENER_PORT_OPTION:
			if (logger.isConfigLoggable())
				logger.addLogPair(BrokerConstants.SERVER_LISTENER_PORT_OPTION, value);
			if (val < 1 || val > 65535) {
				if (logger.isSevereLoggable()) {
					logger.startLogMessage("Configuration");
					logger.addLogPair(BrokerConstants.SERVER_LISTENER_PORT_OPTION, value);
					logger.addText("Server Listener Port number out of range");
					logger.log(Level.SEVERE, "Broker.Initialize");
				}
				return false;
			}
			optionIsValid = true;
			this.serverListenerPort = val;
			break;

		case BrokerConstants.JVM_ARGS_OPTION:
			optionIsValid = true;
			this.jvmArgs = value;
			break;

		case BrokerConstants.JVM_PATH_OPTION:
			this.jvmPath = new File(value);
			if (!this.jvmPath.isDirectory()) {
				String text = option + " does not specify a valid path to a Java executable";
				if (logger.isLoggable(Level.SEVERE)) {
					logger.startLogMessage(text);
					logger.log(Level.SEVERE, "BrokerClientPlugin.connectToBroker");
				}
				throw new IllegalArgumentException(text);
			}
			optionIsValid = true;
			break;

		case BrokerConstants.JVM_CLASSPATH_OPTION:
			this.jvmClasspath = value;
			optionIsValid = true;
			break;
		}
		return optionIsValid;
	}
}

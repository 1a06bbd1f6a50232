package com.zalmeto.aperturedatastudio.jdbc.broker;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.logging.Logger;

/**
 * The settings a driver uses to obtain a data server from the broker: the broker's port and
 * timeouts, and how a data server JVM is launched (java folder, arguments, class path). Times are
 * in seconds.
 */
public class BrokerOptions {
    public final Logger logger;
    public int brokerPort = 10488;
    public int brokerIdleTimeout = 600;
    public int brokerPingInterval = 30;
    public int maxConnectionsPerServer = 5;
    public int serverIdleTimeout = 300;
    public int serverLaunchTimeout = 30;
    public String jvmArgs = "";
    public String jvmClassPath = "";
    /** The folder of the java executable that runs the data server. */
    public File jvmPath;

    public BrokerOptions(Logger logger) {
        this.logger = logger;
    }

    /** The jar or class folder the class was loaded from; "" when it cannot be told. */
    public static String getClassPath(Class<?> cls) {
        try {
            CodeSource source = cls.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return "";
            }
            return new File(source.getLocation().toURI()).getPath();
        } catch (URISyntaxException | SecurityException e) {
            return "";
        }
    }

    /** The bin folder of the running Java installation. */
    public static File getDefaultJvmPath() {
        return new File(System.getProperty("java.home"), "bin");
    }
}

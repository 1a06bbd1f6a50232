package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;

/**
 * Finds the servers registered in ZooKeeper under /namespace (default "hiveserver2"). Each child
 * node is one server, named "serverUri=host:port;version=...;sequence=..."; its data is either
 * "host:port" or the server's settings as "key=value;key=value".
 */
public class ZooKeeperDiscovery {

    static final String DEFAULT_NAMESPACE = "hiveserver2";

    private final BaseExceptions exceptions;
    private ZooKeeper zooKeeper;
    private String namespace;
    private final Map<String, String> config = new HashMap<String, String>();

    public ZooKeeperDiscovery(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /**
     * Connects to the ensemble (comma-separated host:port list) and returns the server node
     * names, or null when none is registered. loginTimeout is in seconds; empty or 0 waits 30.
     */
    public List<String> listServerNodes(String connectString, String namespace, String loginTimeout) throws SQLException {
        this.namespace = (namespace == null || namespace.isEmpty()) ? DEFAULT_NAMESPACE : namespace;
        int seconds = (loginTimeout == null || loginTimeout.isEmpty()) ? 0 : Integer.parseInt(loginTimeout.trim());
        if (seconds <= 0) {
            seconds = 30;
        }
        try {
            final CountDownLatch connected = new CountDownLatch(1);
            zooKeeper = new ZooKeeper(connectString, seconds * 1000, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
            if (!connected.await(seconds, TimeUnit.SECONDS)) {
                throw new java.io.IOException("ZooKeeper " + connectString + " not reached in " + seconds + "s");
            }
            List<String> nodes = zooKeeper.getChildren("/" + this.namespace, false);
            return nodes.isEmpty() ? null : nodes;
        } catch (Exception e) {
            close();
            throw exceptions.wrapException(e);
        }
    }

    /** Reads the settings that the server published in its node. */
    public void loadConfig(String serverNode) throws SQLException {
        config.clear();
        String data;
        try {
            byte[] bytes = zooKeeper.getData("/" + namespace + "/" + serverNode, false, null);
            data = bytes == null ? "" : new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw exceptions.wrapException(e);
        }
        if (data.indexOf('=') < 0) {
            // "host:port"
            int colon = data.lastIndexOf(':');
            config.put("hive.server2.thrift.bind.host", colon < 0 ? data : data.substring(0, colon));
            if (colon >= 0) {
                config.put("hive.server2.thrift.port", data.substring(colon + 1));
            }
            return;
        }
        for (String pair : data.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                config.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    public String getHost() {
        return config.get("hive.server2.thrift.bind.host");
    }

    public String getPort() {
        String port = "http".equalsIgnoreCase(getTransportMode()) ? config.get("hive.server2.thrift.http.port") : null;
        return port != null ? port : config.get("hive.server2.thrift.port");
    }

    public String getTransportMode() {
        return config.get("hive.server2.transport.mode");
    }

    public String getHttpPath() {
        return config.get("hive.server2.thrift.http.path");
    }

    /** The driver's authenticationMethod (HiveConnection.AUTH_*) for hive.server2.authentication. */
    public String getAuthenticationMethod() {
        String auth = config.get("hive.server2.authentication");
        if (auth == null) {
            return null;
        }
        if (auth.equalsIgnoreCase("KERBEROS")) {
            return "kerberos";
        }
        return auth.equalsIgnoreCase("NOSASL") ? "none" : "useridpassword";
    }

    public String getEncryptionMethod() {
        String ssl = config.get("hive.server2.use.SSL");
        if (ssl == null) {
            return null;
        }
        return Boolean.parseBoolean(ssl) ? "SSL" : "NoEncryption";
    }

    public String getServicePrincipalName() {
        return config.get("hive.server2.authentication.kerberos.principal");
    }

    public void close() {
        if (zooKeeper != null) {
            try {
                zooKeeper.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            zooKeeper = null;
        }
    }
}

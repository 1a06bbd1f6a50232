/*
 * Launcher of a real Apache Cassandra node (cassandra-all) in this JVM, the host of part 002 for
 * protocol v3 and v4: it writes a one-node cassandra.yaml under the data folder (loopback address,
 * the given native port, a free storage port, PasswordAuthenticator with cassandra/cassandra) and
 * starts CassandraDaemon. Java 17 needs the JDK's --add-opens/--add-exports flags listed in the README.
 *
 *   java <flags> -cp ... stubs.p002.CassandraNode PORT DATA_FOLDER
 */
package stubs.p002;

import org.apache.cassandra.auth.RoleResource;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.service.CassandraDaemon;
import org.apache.cassandra.service.StorageService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

public final class CassandraNode {
    private CassandraNode() {
    }

    /** Starts the node once per JVM and returns when it accepts CQL logins. */
    public static synchronized void start(int port, Path data) throws IOException, InterruptedException {
        if (System.getProperty("cassandra.config") != null)
            return;
        Files.createDirectories(data);
        Path yaml = data.resolve("cassandra.yaml");
        String dir = data.toAbsolutePath().toString();
        Files.writeString(yaml, String.join("\n",
                "cluster_name: p002",
                "num_tokens: 1",
                "partitioner: org.apache.cassandra.dht.Murmur3Partitioner",
                "listen_address: 127.0.0.1",
                "rpc_address: 127.0.0.1",
                "storage_port: " + freePort(),
                "native_transport_port: " + port,
                "start_native_transport: true",
                "seed_provider:",
                "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider",
                "    parameters:",
                "      - seeds: \"127.0.0.1\"",
                "endpoint_snitch: SimpleSnitch",
                "authenticator: PasswordAuthenticator",
                "authorizer: AllowAllAuthorizer",
                "commitlog_sync: periodic",
                "commitlog_sync_period: 10000ms",
                "data_file_directories: [" + dir + "/data]",
                "commitlog_directory: " + dir + "/commitlog",
                "saved_caches_directory: " + dir + "/saved_caches",
                "hints_directory: " + dir + "/hints",
                "cdc_raw_directory: " + dir + "/cdc_raw",
                "disk_access_mode: mmap_index_only",
                ""));
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME))
                .setLevel(ch.qos.logback.classic.Level.WARN);
        System.setProperty("cassandra.config", yaml.toUri().toString());
        System.setProperty("cassandra.storagedir", dir);
        System.setProperty("cassandra-foreground", "true");
        System.setProperty("cassandra.superuser_setup_delay_ms", "0");
        System.setProperty("cassandra.skip_wait_for_gossip_to_settle", "0");
        System.setProperty("cassandra.ring_delay_ms", "0");
        new CassandraDaemon(true).activate();
        while (!loginReady())
            Thread.sleep(100);
    }

    /** True once auth is set up and the default role cassandra exists. */
    private static boolean loginReady() {
        try {
            return StorageService.instance.isAuthSetupComplete()
                    && DatabaseDescriptor.getRoleManager().isExistingRole(RoleResource.role("cassandra"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9042;
        start(port, Path.of(args.length > 1 ? args[1] : "cassandra-data"));
        System.out.println("Cassandra node on 127.0.0.1:" + port);
    }
}

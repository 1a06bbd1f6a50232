package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import stubs.p002.CassandraNode;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The tests' host: one real Cassandra node per test JVM, started on a free port with a fresh data
 * folder under target/.
 */
final class Node {
    private static String url;

    static synchronized String url() throws Exception {
        if (url == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            CassandraNode.start(port, Files.createTempDirectory(Files.createDirectories(Path.of("target")), "cassandra"));
            url = "jdbc:cassandra://127.0.0.1:" + port + ";userid=cassandra;password=cassandra";
        }
        return url;
    }
}

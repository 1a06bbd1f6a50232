package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;

/** ZooKeeper discovery, against an in-process ZooKeeper on a loopback port. */
class ZooKeeperDiscoveryTest {

    static ServerCnxnFactory factory;
    static String connect;

    @BeforeAll
    static void startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zk003").toFile();
        ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(server);
        connect = "127.0.0.1:" + factory.getLocalPort();

        CountDownLatch up = new CountDownLatch(1);
        ZooKeeper zk = new ZooKeeper(connect, 10000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) up.countDown();
        });
        assertTrue(up.await(10, TimeUnit.SECONDS));
        create(zk, "/hiveserver2", "");
        create(zk, "/hiveserver2/serverUri=hs2a:10001;version=4.0.1;sequence=0000000001",
                "hive.server2.thrift.bind.host=hs2a;hive.server2.thrift.port=10000;hive.server2.thrift.http.port=10001;"
                + "hive.server2.transport.mode=http;hive.server2.thrift.http.path=cliservice;"
                + "hive.server2.authentication=KERBEROS;hive.server2.authentication.kerberos.principal=hive/_HOST@R1;"
                + "hive.server2.use.SSL=true");
        create(zk, "/hiveserver2/serverUri=hs2b:10000;version=1.2;sequence=0000000002", "hs2b:10000");
        create(zk, "/empty", "");
        zk.close();
    }

    static void create(ZooKeeper zk, String path, String data) throws Exception {
        zk.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    @AfterAll
    static void stopZooKeeper() {
        factory.shutdown();
    }

    @Test
    void listsServersAndReadsTheirSettings() throws Exception {
        ZooKeeperDiscovery d = new ZooKeeperDiscovery(new BaseExceptions("Hive"));
        try {
            List<String> nodes = d.listServerNodes(connect, null, "10");
            assertEquals(2, nodes.size());
            d.loadConfig("serverUri=hs2a:10001;version=4.0.1;sequence=0000000001");
            assertEquals("hs2a", d.getHost());
            assertEquals("10001", d.getPort());
            assertEquals("http", d.getTransportMode());
            assertEquals("cliservice", d.getHttpPath());
            assertEquals("kerberos", d.getAuthenticationMethod());
            assertEquals("SSL", d.getEncryptionMethod());
            assertEquals("hive/_HOST@R1", d.getServicePrincipalName());

            d.loadConfig("serverUri=hs2b:10000;version=1.2;sequence=0000000002");
            assertEquals("hs2b", d.getHost());
            assertEquals("10000", d.getPort());
            assertNull(d.getTransportMode());
            assertNull(d.getAuthenticationMethod());
        } finally {
            d.close();
        }
    }

    @Test
    void emptyNamespaceGivesNullAndMissingOneFails() throws Exception {
        ZooKeeperDiscovery d = new ZooKeeperDiscovery(new BaseExceptions("Hive"));
        try {
            assertNull(d.listServerNodes(connect, "empty", "10"));
        } finally {
            d.close();
        }
        assertThrows(SQLException.class,
                () -> new ZooKeeperDiscovery(new BaseExceptions("Hive")).listServerNodes(connect, "nosuch", "10"));
    }
}

package com.zalmeto.aperturedatastudio.jdbc.hive;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbcx.hive.base.BaseXADataSource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver: "jdbc:zalmeto:hive://host[:port][;name=value]..." opens a HiveConnection
 * to a HiveServer2, Impala or Spark Thrift server. The host may be a comma separated ZooKeeper
 * ensemble with serviceDiscoveryMode=zooKeeper. Settings in the URL win over the Properties.
 */
public class HiveDriver implements Driver {
    public static final String PREFIX = BaseXADataSource.URL_PREFIX + "//";

    static {
        try {
            DriverManager.registerDriver(new HiveDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    /** The settings of a URL: servername, portnumber and each name=value after the first ';'. */
    static Properties parse(String url, Properties info) {
        Properties p = new Properties();
        if (info != null) p.putAll(info);
        String rest = url.substring(PREFIX.length());
        int semi = rest.indexOf(';');
        String hostPort = semi < 0 ? rest : rest.substring(0, semi);
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0 && !hostPort.contains(",")) {
            p.setProperty("servername", hostPort.substring(0, colon));
            p.setProperty("portnumber", hostPort.substring(colon + 1));
        } else if (!hostPort.isEmpty()) {
            p.setProperty("servername", hostPort);
        }
        if (semi >= 0) {
            for (String pair : rest.substring(semi + 1).split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        if (!p.containsKey("portnumber") && !p.containsKey("PORTNUMBER")) p.setProperty("portnumber", "10000");
        return p;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        return new BaseConnection(new HiveConnection(), parse(url, info), "Hive");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new HiveConnection().getPropertyInfo(acceptsURL(url) ? parse(url, info) : info);
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

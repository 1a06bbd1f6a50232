package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.adapter.SharePointFactory;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io.Environment;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.RelationshipEntry;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.RelationshipMetadataBuilder;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The SharePoint driver. URL: jdbc:sharepoint:[service root URL], or the ServiceURL property;
 * the other properties are the connection and configuration options (SharePointDataSource and
 * SharePointConfigTemplate).
 */
public class SharePointDriver implements Driver {
    public static final String URL_PREFIX = "jdbc:sharepoint:";
    private static final Logger LOGGER = Logger.getLogger(SharePointDriver.class.getPackage().getName());

    static {
        try {
            DriverManager.registerDriver(new SharePointDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Opens a session through the factory and loads the metadata of the services. */
    public ODataMetaData loadMetaData(String url, Properties info) {
        Properties settings = new Properties();
        settings.putAll(info);
        if (url.length() > URL_PREFIX.length()) {
            settings.setProperty(ConnectionContext.SERVICE_URL, url.substring(URL_PREFIX.length()));
        }
        PropertySet config = SharePointConfigTemplate.INSTANCE.createSettings(settings);
        PropertySet options = new PropertySet(settings);
        SharePointFactory factory = new SharePointFactory();
        MetaInfo metaInfo = new MetaInfo("SharePoint");
        Session session = factory.createSession(new Environment(LOGGER), config, options, metaInfo);
        try {
            ODataMetaData metaData = (ODataMetaData) factory.createNativeMetaData(metaInfo, options);
            metaData.initialize(session);
            return metaData;
        } finally {
            session.close();
        }
    }

    /** The relational tables and relationships mapped from the metadata. */
    public RelationshipMetadataBuilder mapTables(ODataMetaData metaData, Properties info) {
        PropertySet config = SharePointConfigTemplate.INSTANCE.createSettings(info);
        RelationshipMetadataBuilder builder = new RelationshipMetadataBuilder(new MetadataSource(metaData, new MetadataContext(config)));
        builder.build();
        return builder;
    }

    /**
     * Runs the connect and metadata jobs; the SQL layer that would serve a Connection over them
     * is not part of this module.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        ODataMetaData metaData;
        try {
            metaData = loadMetaData(url, info);
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), e);
        }
        throw new SQLFeatureNotSupportedException("Metadata loaded (" + metaData.getPackage(0).getObjectCount()
            + " tables); this module has no SQL layer to serve a connection");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        String[] names = {ConnectionContext.SERVICE_URL, ConnectionContext.BATCH_UPDATE_CHUNK_SIZE, SharePointConfigTemplate.AuditColumnsKey};
        DriverPropertyInfo[] infos = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            infos[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
        }
        return infos;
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
    public Logger getParentLogger() {
        return LOGGER;
    }

    /** Prints the tables, their columns and the relationships of the service at args[0]. */
    public static void main(String[] args) throws SQLException {
        String serviceRoot = args.length > 0 ? args[0] : System.getProperty("sharepoint.url");
        if (serviceRoot == null) {
            System.err.println("usage: SharePointDriver <service root URL> (or -Dsharepoint.url=...)");
            return;
        }
        String url = URL_PREFIX + serviceRoot;
        SharePointDriver driver = (SharePointDriver) DriverManager.getDriver(url);
        Properties info = new Properties();
        ODataMetaData metaData = driver.loadMetaData(url, info);
        RelationshipMetadataBuilder builder = driver.mapTables(metaData, info);
        for (Map.Entry<String, List<String>> table : builder.getTables().entrySet()) {
            System.out.println(table.getKey() + " " + table.getValue());
        }
        for (RelationshipEntry relationship : builder.getRelationships()) {
            System.out.println(relationship.getChild().getName() + " -> " + relationship.getParent().getName()
                + " (" + relationship.getParentRelationship().getName() + ")");
        }
    }
}

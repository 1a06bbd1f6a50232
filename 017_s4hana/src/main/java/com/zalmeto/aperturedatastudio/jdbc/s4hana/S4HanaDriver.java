package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataDriver;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataPackage;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataProperties;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSchema;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSession;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The S/4HANA driver on the OData adapter. URL: jdbc:s4hana:&lt;service root URL&gt;, with the
 * properties ServiceList, ServiceRelativePath, User and Password.
 */
public class S4HanaDriver extends ODataDriver implements Driver {
    public static final String URL_PREFIX = "jdbc:s4hana:";

    static {
        try {
            DriverManager.registerDriver(new S4HanaDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public S4HanaDriver() {
        super("S4HANA");
    }

    /** Opens a session on the service root of the URL and loads the metadata of its services. */
    public NativeMetaData loadMetaData(String url, Properties info) {
        PropertySet props = new PropertySet(info);
        MetaSource source = new MetaSource(S4HanaDriver.class.getName());
        ODataSession session = (ODataSession) createSession(new ConnectSpec(url.substring(URL_PREFIX.length())),
                                                            props, props, source);
        session.open();
        try {
            NativeMetaData metaData = createNativeMetaData(source, props);
            metaData.initialize(session);
            return metaData;
        } finally {
            session.close();
        }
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
        try {
            loadMetaData(url, info);
        } catch (RuntimeException e) {
            throw new SQLException(e.getMessage(), e.getCause());
        }
        throw new SQLFeatureNotSupportedException("Metadata loaded; this module has no SQL layer to serve a connection");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        String[] names = { ODataProperties.SERVICE_LIST, ODataProperties.SERVICE_RELATIVE_PATH,
                           ODataProperties.USER, ODataProperties.PASSWORD };
        DriverPropertyInfo[] infos = new DriverPropertyInfo[names.length];
        for (int i = 0; i < names.length; i++) {
            infos[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
        }
        return infos;
    }

    @Override
    public int getMajorVersion() {
        return Integer.parseInt(getVersion());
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
        return Logger.getLogger(S4HanaDriver.class.getPackage().getName());
    }

    /** Prints the tables (entity sets) and their fields of the service at args[0]. */
    public static void main(String[] args) throws SQLException {
        String serviceRoot = args.length > 0 ? args[0] : System.getProperty("s4hana.url");
        if (serviceRoot == null) {
            System.err.println("usage: S4HanaDriver <service root URL> (or -Ds4hana.url=...)");
            return;
        }
        String url = URL_PREFIX + serviceRoot;
        S4HanaDriver driver = (S4HanaDriver) DriverManager.getDriver(url);
        for (PackageMeta pkg : driver.loadMetaData(url, System.getProperties()).getPackages()) {
            for (ODataSchema schema : ((ODataPackage) pkg).getSchemas()) {
                System.out.println(pkg.getName() + "." + schema.getName() + " " + schema.getFields().size() + " fields");
            }
        }
    }
}

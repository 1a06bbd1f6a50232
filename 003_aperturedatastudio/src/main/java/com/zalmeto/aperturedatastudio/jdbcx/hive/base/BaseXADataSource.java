package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseConnection;

import java.io.Serializable;

/**
 * A DataSource whose settings are the driver's connection properties, with the TLS settings all
 * the drivers share. The subclass names its XA resource.
 */
public abstract class BaseXADataSource extends BaseDataSource implements javax.sql.XADataSource, Serializable {
    private static final long serialVersionUID = 1L;

    /** The driver's URL prefix: the DataSource URL is prefix + "//host:port;name=value;...". */
    public static final String URL_PREFIX = "jdbc:zalmeto:hive:";

    protected String hostNameInCertificate;
    protected String keyPassword;
    protected boolean validateServerCertificate = true;

    protected abstract BaseXAResource createImplXAResource(BaseConnection c);

    @Override
    public javax.sql.XAConnection getXAConnection() throws java.sql.SQLException {
        return getXAConnection(user, password);
    }

    @Override
    public javax.sql.XAConnection getXAConnection(String user, String password) throws java.sql.SQLException {
        return new XaConnection(this, (BaseConnection) getConnection(user, password));
    }

    @Override
    protected String getUrlPrefix() {
        return URL_PREFIX;
    }

    /** The JNDI loader sits beside the DataSource: FooConnectionProperties has FooReferenceLoader. */
    @Override
    protected String getReferenceLoaderName() {
        return getClass().getName().replace("ConnectionProperties", "ReferenceLoader");
    }

    public String getHostNameInCertificate() { return hostNameInCertificate; }
    public void setHostNameInCertificate(String hostNameInCertificate) { this.hostNameInCertificate = hostNameInCertificate; }
    public String getKeyPassword() { return keyPassword; }
    public void setKeyPassword(String keyPassword) { this.keyPassword = keyPassword; }
    public boolean getValidateServerCertificate() { return validateServerCertificate; }
    public void setValidateServerCertificate(boolean validateServerCertificate) { this.validateServerCertificate = validateServerCertificate; }
}

package com.zalmeto.aperturedatastudio.jdbc.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.ExceptionGenerator;
import com.zalmeto.aperturedatastudio.jdbc.rightnowbase.LoginOptions;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist.PersistentProperties;

import java.sql.SQLException;
import java.util.TimeZone;

/**
 * A connection of a cloud driver: the driver fills in the connect properties, and
 * openConnection turns them into the properties of the embedded SQL engine's session.
 */
public abstract class CloudConnection {

    protected ConnectionProperties connectProps;
    protected ExceptionGenerator exceptions;
    protected CloudDriver revision;
    protected int initialState;
    protected String catalog;
    protected boolean readOnly;
    protected TimeZone clientTimezone = TimeZone.getDefault();

    /** The JDBC connection of the engine's session, once connect has opened it. */
    protected java.sql.Connection session;

    /** The options every cloud driver takes. */
    protected void addLoginOptions(LoginOptions loginOptions) {
        loginOptions.addOption("user", "User", null, null, true);
        loginOptions.addOption("password", "Password", null, null, true);
        loginOptions.addOption("servername", "Server Name", null, null, false);
        loginOptions.addOption("loginhost", "Login Host", null, null, false);
        loginOptions.addOption("loginurl", "Login URL", null, null, false);
        loginOptions.addOption("interfacename", "Interface Name", null, null, false);
        loginOptions.addOption("databasename", "Database Name", null, null, false);
        loginOptions.addOption("configoptions", "Config Options", null, null, false);
        loginOptions.addOption("createdb", "Create Database", "NotExist", null, false);
        loginOptions.addOption("persistenceID", "Persistence ID", null, null, false);
        loginOptions.addOption("clientTimezone", "Client Timezone", null, null, false);
    }

    public abstract void openConnection() throws SQLException;

    public abstract String getTypeName(int type);

    protected abstract BaseDatabaseMetaData createMetaData() throws SQLException;

    public void applyReadOnly(boolean readOnly) throws SQLException {
        this.readOnly = readOnly;
    }

    protected void setClientTimezone(String id) {
        clientTimezone = TimeZone.getTimeZone(id);
    }

    /**
     * Opens the session of the embedded SQL engine with the given properties and sets session;
     * the password and other sensitive values come separately, as "key=value;" pairs. The session
     * is read-only when the readonly option is true.
     */
    protected void connect(PersistentProperties properties, String sensitiveProperties) throws SQLException {
        readOnly = connectProps.getBooleanOption("readonly");
        session = new CloudJdbcConnection(this, properties, sensitiveProperties);
    }
}

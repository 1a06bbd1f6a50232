package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.DriverSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.props.AbstractConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.JdbcConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionStringTokenizer;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

/**
 * An adapter's connection on the phoenix framework: open() starts an in-process session for the
 * adapter (named by getProductName) with the connection's properties handed on as its cloud
 * settings, among them the connection string the adapter's session connects with.
 */
public abstract class PhoenixConnection extends JdbcConnection {

    @Override
    public void open(BaseConnectionProperties props) throws SQLException {
        connectionProps = props;
        properties = props;
        String adapter = getProductName();
        String user = props.get("USER") == null ? "" : props.get("USER");
        char[] password = props.getPasswordChars();
        // the adapter's connection string: Name=value; for each of its properties that is set and
        // differs from the default, then the password
        AbstractConnectionProperties definitions = MetaDatabase.findPropertyDefs(adapter);
        StringBuilder connectionString = new StringBuilder(definitions == null ? "" : definitions.getTemplate().buildConnectionString(props, false));
        if (password != null) {
            Properties secret = new Properties();
            secret.setProperty("Password", new String(password));
            connectionString.append(ConnectionStringTokenizer.toPropertyString(secret));
        }
        HsqlProperties settings = new HsqlProperties();
        settings.setProperty("database", resolveConnection(getDatabaseName(), password == null ? null : new String(password), adapter, props, null));
        settings.setProperty("clouduser", user.toUpperCase(Locale.ROOT));
        settings.setProperty("cloudadapter", adapter);
        settings.setProperty("cloudconnectionstring", connectionString.toString());
        settings.setProperty("cloudconfigoptions", props.get("CONFIGOPTIONS") == null ? "" : props.get("CONFIGOPTIONS"));
        settings.setProperty("cloudschema", adapter.toUpperCase(Locale.ROOT));
        if (props.get("CREATEMAP") != null) {
            settings.setProperty("cloudcreatemap", props.get("CREATEMAP"));
        }
        boolean applyClientTimezone = props.getBoolean("APPLYCLIENTTIMEZONE");
        settings.setProperty("cloudapplyclienttimezone", Boolean.toString(applyClientTimezone));
        String clientTimezone = props.get("CLIENTTIMEZONE");
        if (clientTimezone != null) {
            settings.setProperty("cloudclienttimezone", clientTimezone);
            if (!applyClientTimezone) {
                getCalendar().setTimeZone(TimeZone.getTimeZone(clientTimezone));
            }
        }
        settings.setProperty("__connectionid", UUID.randomUUID().toString());
        try {
            session = DriverSession.openDriver(this, settings, user, 0, 0, DriverSession.TRANSPORT_DRIVER, false);
        } catch (SqlException e) {
            throw wrapError(e);
        }
    }

    /** The catalog is the connection's database. */
    @Override
    protected String getCatalog() throws SQLException {
        return getDatabaseName();
    }

    @Override
    protected BaseDatabaseMetaData createMetaData() throws SQLException {
        return new PhoenixDatabaseMetaData(this);
    }
}

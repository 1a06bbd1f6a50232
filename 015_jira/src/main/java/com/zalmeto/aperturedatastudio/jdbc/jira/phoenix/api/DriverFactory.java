package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RestAction;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.DatabaseProvider;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableIdentifier;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyParseException;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertyTokenizer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A driver of the framework: its name, version and type set, the sessions and native metadata it
 * creates, and the default actions of its sessions on HTTP statuses.
 */
public abstract class DriverFactory extends DatabaseProvider implements Environment
{
    private final String driver;
    private HashMap<Integer, List<RestAction>> restActions;

    protected DriverFactory(String driver)
    {
        this.driver = driver;
    }

    /** The driver's name, as given by the subclass. */
    @Override
    public String getDriver()
    {
        return driver;
    }

    public abstract String getVersion();

    public abstract TypeFactory<?> getTypeFactory();

    @Override
    public abstract Request createSession(ConnectionInfo connInfo, PropertySet connFeatures, PropertySet configOptions, DatabaseInfo dbInfo)
            throws SqlException;

    /** True when the driver's schemas are kept by the schema tool. */
    public boolean usesSchemaTool()
    {
        return false;
    }

    /** The pool the driver's sessions take their request executors from. */
    public abstract RequestPool createRequestPool();

    /**
     * Adds the driver's default actions, keyed by request type ordinal * 1000 + HTTP status. A
     * driver without defaults adds none.
     */
    protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> dedicatedHandlers)
    {
    }

    /** The driver's default actions, built on first use by addDefaultRESTActions. */
    public synchronized Map<Integer, List<RestAction>> getDefaultRESTActions()
    {
        if (restActions == null)
        {
            restActions = new HashMap<>();
            addDefaultRESTActions(restActions);
        }
        return restActions;
    }

    /** The "key=value;..." options of a connection. */
    @Override
    public PropertySet getSessionOptions(String connFeatures) throws SqlException
    {
        return new PropertySet(parseOptions(connFeatures));
    }

    /** The "key=value;..." configuration options of a connection. */
    @Override
    public PropertySet getConfigOptions(String configOptions) throws SqlException
    {
        return new PropertySet(parseOptions(configOptions));
    }

    private static Map<String, String> parseOptions(String text) throws SqlException
    {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null)
            return values;
        PropertyTokenizer tokenizer = new PropertyTokenizer(text);
        int pos = tokenizer.getStart();
        while (pos < tokenizer.getLength())
        {
            int len;
            try
            {
                len = tokenizer.scanToken(pos);
            }
            catch (PropertyParseException e)
            {
                throw new SqlException("Invalid option text at position " + e.getPosition(), "HY000", 9501);
            }
            if (!tokenizer.getKey().isEmpty())
                values.put(tokenizer.getKey(), tokenizer.getValue());
            pos += Math.max(len, 1);
        }
        return values;
    }

    @Override
    public TableDefinition getTableDefinition(TableIdentifier table) throws SqlException
    {
        return new TableDefinition(table);
    }

    @Override
    public ColumnDefinition getColumnDefinition() throws SqlException
    {
        return new ColumnDefinition();
    }
}

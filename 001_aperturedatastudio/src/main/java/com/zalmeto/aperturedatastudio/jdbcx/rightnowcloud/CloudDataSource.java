/*
 * Holds the settings of a cloud driver data source, each starting at a default, and exposes them
 * as getters and setters. It writes them out two ways: as JNDI reference addresses for
 * CloudDataSourceReferenceLoader to read back, and as a semicolon-separated name=value string.
 * Setters for string settings turn null into that setting's default. Before the base logging
 * starts, spy attributes are read from the log configuration file, keyed by the subclass's
 * database name.
 */
package com.zalmeto.aperturedatastudio.jdbcx.rightnowcloud;

import com.zalmeto.aperturedatastudio.jdbc.rightnowcloud.LogConfigReader;
import com.zalmeto.aperturedatastudio.jdbcx.rightnowbase.BaseDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * Data source implementation for RightNow Cloud driver
 *
 */
public abstract class CloudDataSource extends BaseDataSource
{
    static String revision = "$Revision$";

    /**
     * Baseline for the call limit: both serializers compare stmtCallLimit against it and write
     * stmtcalllimit only when the two differ.
     */
    protected int defaultStmtCallLimit = 20; 

    /**
     * Starts equal to defaultStmtCallLimit, so it is left out of serialized output until it is set
     * to another value.
     */
    int stmtCallLimit = defaultStmtCallLimit;  //getStmtCallLimit()
    String stmtCallLimitBehavior = "ErrorAlways";  //getStmtCallLimitBehavior()
    boolean readOnly;  //setReadOnly()
    String configOptions = "";  //setConfigOptions()
    String createDb = "NotExist";  //setCreateDb()
    int fetchSize = 100;  //fetchsize
    int refreshDirtyCache = 1;  //refreshdirtycache
    String transactionMode = "NoTransactions";  //setTransactionMode()
    String logConfigFile = "ddlogging.properties";   // Log File for Driver Logging Info defaults to "ddlogging.properties"

    protected void initializeLogging()
    {
        // First, see if a log configuration file is present.
        String theActualDatabaseName = getActualDatabaseName();
        // Uses logConfigFile, so setLogConfigFile must be called before logging is initialized for
        // a different file to take effect.
        String spyProperties = LogConfigReader.readSpyAttributes(logConfigFile, theActualDatabaseName);

        if (spyProperties != null)
        {
            // Spy attributes already set on the data source take precedence; the file's attributes
            // only fill in when none were given.
            if (getSpyAttributes() == null) 
            {
                setSpyAttributes(spyProperties);
            }
        }
        // Runs after the file lookup so that the base initialization sees any spy attributes taken
        // from the file.
        super.initializeLogging();
    }

    /**
     * Subclasses supply the name used as the lookup key into the log configuration file.
     */
    protected abstract String getActualDatabaseName();
    public void setStmtCallLimit(int calllimit)
    {
        stmtCallLimit = calllimit;
    }

    public int getStmtCallLimit()
    {
        return stmtCallLimit;
    }

    public void setFetchSize(int fetchsize)
    {
        fetchSize = fetchsize;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }
    
    public int getRefreshDirtyCache()
    {
    	return refreshDirtyCache;
    }
    
    public void setRefreshDirtyCache(int refreshdirtycache)
    {
    	refreshDirtyCache = refreshdirtycache;
    }

    public void setStmtCallLimitBehavior(String behavior)
    {
        // Null restores "ErrorAlways"; any other string is stored as given, without checks.
        if(behavior == null)
        stmtCallLimitBehavior = "ErrorAlways";
        else
        stmtCallLimitBehavior = behavior;
    }

    public String getStmtCallLimitBehavior()
    {
        return stmtCallLimitBehavior;
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean value)
    {
        readOnly = value;
    }

    public String getConfigOptions()
    {
        return configOptions;
    }

    public void setConfigOptions(String value)
    {
        if(value == null)
            configOptions = "";
        else
            configOptions = value;
    }

    public String getCreateDb()
    {
        return createDb;
    }

    public void setCreateDb(String value)
    {
        if(value == null)
            createDb = "NotExist";
        else
            createDb = value;
    }

    public String getTransactionMode()
    {
        return transactionMode;
    }

    public void setTransactionMode(String value)
    {
        if(value == null)
            transactionMode = "NoTransactions";
        else
            transactionMode = value;
    }

    public String getLogConfigFile()
    {
        return logConfigFile;
    }

    public void setLogConfigFile(String value)
    {
        if(value == null)
            logConfigFile = "ddlogging.properties";
        else
            logConfigFile = value;
    }


    /**
     * Adds each setting as a string address so the reference loader can restore it. stmtcalllimit,
     * fetchsize and refreshdirtycache are added only when they differ from 20, 100 and 1; the rest
     * are always added.
     */
    protected void implAddProperties(Reference ref)
    {
        if(stmtCallLimit != defaultStmtCallLimit)
            ref.add(new StringRefAddr("stmtcalllimit", Integer.toString(stmtCallLimit)));
        ref.add(new StringRefAddr("stmtcalllimitbehavior", stmtCallLimitBehavior));
        ref.add(new StringRefAddr("readonly", (new Boolean(readOnly)).toString()));
        ref.add(new StringRefAddr("configoptions", configOptions));
        // createDb is stored under the key "NotExist", the same key the reference loader reads it
        // back from.
        ref.add(new StringRefAddr("NotExist", createDb));
        if(fetchSize != 100)
            ref.add(new StringRefAddr("fetchsize", Integer.toString(fetchSize)));
        if(refreshDirtyCache != 1)
            ref.add(new StringRefAddr("refreshdirtycache", Integer.toString(refreshDirtyCache)));
        ref.add(new StringRefAddr("transactionmode", transactionMode));
        ref.add(new StringRefAddr("logconfigfile", logConfigFile));
    }

    /**
     * Example: with only stmtCallLimit changed to 50, the result is
     * "stmtcalllimit=50;stmtcalllimitbehavior=ErrorAlways;readonly=false;configoptions=;createdb=NotExist;transactionmode=NoTransactions;logconfigfile=ddlogging.properties".
     */
    protected String implGetPropertyNameValuePairs() throws SQLException
    {
        StringBuilder nameValuePairs = new StringBuilder();

        if(stmtCallLimit != defaultStmtCallLimit)
          append(nameValuePairs, "stmtcalllimit", Integer.toString(stmtCallLimit));
        append(nameValuePairs, "stmtcalllimitbehavior", stmtCallLimitBehavior);
        append(nameValuePairs, "readonly", Boolean.toString(readOnly));
        append(nameValuePairs, "configoptions", configOptions);
        // In this string form the setting is named "createdb", unlike its key in the reference.
        append(nameValuePairs, "createdb", createDb);
        if(fetchSize != 100)
            append(nameValuePairs, "fetchsize", Integer.toString(fetchSize));
        if(refreshDirtyCache != 1)
            append(nameValuePairs, "refreshdirtycache", Integer.toString(refreshDirtyCache));
        append(nameValuePairs, "transactionmode", transactionMode);
        append(nameValuePairs, "logconfigfile", logConfigFile);

        return nameValuePairs.toString();
    }

    protected static void append(StringBuilder sb, String name, String value)
    {
        // A separator goes in only before the second and later pairs, so the result never starts
        // with a semicolon.
        if(sb.length() > 0)
            sb.append(";");

        sb.append(name + "=" + value);
    }
}

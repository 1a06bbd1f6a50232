/*
 * Defines what a database back end supplies to the driver. It parses session and configuration
 * option strings into PropertySet objects and creates a Session from connection info, both option
 * sets and DatabaseInfo. It also builds native metadata, table and column definitions and a
 * MetaMapBuilder. Subclasses implement the abstract methods, while config sharing, the schema-tool
 * factories, the default properties and the identity string have defaults that a provider may
 * override.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableIdentifier;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolOptions;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolSchema;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;

public abstract class DatabaseProvider {

    static String footprint = "$Revision$";

    /**
     * The default is false, so sharing is off unless a provider overrides this.
     */
    public boolean allowUsersToShareConfig()
    {
        return false;
    }
    
    public abstract PropertySet getSessionOptions(String connFeatures) throws SqlException;
    public abstract Session createSession( ConnectionInfo connInfo,
                                           PropertySet connFeatures,
                                           PropertySet configOptions,
                                           DatabaseInfo dbInfo )
    throws SqlException;

    public abstract PropertySet getConfigOptions(String configOptions) throws SqlException;

    public abstract NativeMetaData createNativeMetaData( DatabaseInfo dbInfo,
                                                         PropertySet configOptions ) 
    throws SqlException;

    public abstract TableDefinition getTableDefinition(TableIdentifier table) throws SqlException;

    public abstract ColumnDefinition getColumnDefinition() throws SqlException;

    public abstract MetaMapBuilder createMetaMapBuilder();

	/**
	 * All three schema-tool factories return null unless overridden, so a caller gets no
	 * schema-tool object from a provider that keeps the defaults.
	 */
	public SchemaToolSchema createSchemaToolSchema(String databaseName, boolean ignoreCase) {
		return null;
	}
	
	public SchemaToolTable createSchemaToolTable(String tableName, SchemaToolSchema schema, SchemaToolOptions options, boolean ignoreCase) {
		return null;
	}
	
	public SchemaToolColumn createSchemaToolColumn(String tableName, String columnName, boolean ignoreCase) throws SqlException {
		return null;
	}
	
    /**
     * Sets four engine defaults on the given properties object. An override that skips the super
     * call loses all four, and one that calls super first can then replace any of them.
     */
    public void setDefaultDatabaseProperties(HsqlProperties databaseProperties)
    {
        databaseProperties.setProperty("hsqldb.script_format"       , 2);
        databaseProperties.setProperty("sql.enforce_strict_size", true);
        databaseProperties.setProperty("sql.avg_scale", 4);
        databaseProperties.setProperty("sql.nulls_order", false);
    }

    /**
     * Returns null unless a provider overrides it.
     */
    public  String getDatabaseIdentityString( HsqlProperties databaseProperties ) throws SqlException
    {
        return null;
    }
    
}

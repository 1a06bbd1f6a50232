package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * Collection of methods to provide customization of the Engine database and schema tool.
 */

public abstract class DatabaseProvider {
    /**
     * Version-control keyword placeholder kept as a plain static string; nothing in this class
     * reads it.
     */
    static String footprint = "$Revision$";

    /**
     * Subclasses must supply every abstract factory below. The defaults here return null or false.
     */
    public DatabaseProvider() {

    }

    /**
     * Get the session connection options. These typically define the database to which to connect.
     *
     * @param optionsString the initial options string
     * @return the parsed connection options suitable for user with the {@see createSession} method.
     * @throws SqlException
     */
    public abstract ConnectionOptions getSessionOptions(String optionsString) throws SqlException;

    /**
     * Get the configuration options. These contain the meta data name and any other session information needed
     *
     * @param optionsString the initial options string
     * @return the parsed connection options suitable for user with the {@see createSession} method.
     * @throws SqlException
     */
    public abstract ConnectionOptions getConfigOptions(String optionsString) throws SqlException;

    /**
     * Create a data adapter for the given session options. The session options are produced by a previous call to {@see getSessionOptions}.
     * Subclasses return a data adapter
     *
     * @param context        the result context
     * @param configInfo     the configuration info with the meta data name, etc.
     * @param connectionInfo the database connection options
     * @param mdb            the meta data
     * @return the data adapter suitable the option type.
     * @throws SqlException
     */
    public abstract AbstractDataAdapter createSession(ResultContext context, ConnectionOptions configInfo, ConnectionOptions connectionInfo, MetaDatabase mdb) throws SqlException;

    /**
     * If true, the engine will allow mutability sessions with different connections to use the same config tables
     * This is more restricted than the standard where the same meta data name means the same metadata.
     *
     * @return
     */
    public boolean allowUsersToShareConfig() {
        // The base never shares config tables across different connections. Only a subclass
        // returning true changes that.
        return false;
    }

    /**
     * create a native meta data object from a MetaDatabase
     *
     * @param mdb            a meta database
     * @param connectionInfo the parsed connections
     * @return
     * @throws SqlException
     */
    public abstract AbstractNativeMetaData createNativeMetaData(MetaDatabase mdb, ConnectionOptions connectionInfo) throws SqlException;

    /**
     * Return an object describing the database on our supported platform.
     *
     * @param databaseInfo the supported objects in the database (as deducted from the DatabaseMetaData)
     * @return a descriptor of all the info pertinent to the database.
     * @throws SqlException
     */
    public abstract TableDefinition getTableDefinition(DatabaseInfo databaseInfo) throws SqlException;

    public abstract ColumnDefinition getColumnDefinition() throws SqlException;

    public abstract MetaMapBuilder createMetaMapBuilder();

    /**
     * (Null operation on engine) Chance to copy in additional information from the platform-specific schema.
     *
     * @param platformType the platform type (the name as provided in the supported databases list
     * @param mutable      the SDS mutability mode
     * @return a new component based on the given platform type and the mutability
     */
    @SuppressWarnings("unused")
    public Schema createSchemaToolSchema(String platformType, boolean mutable) {
        // Every schema-tool hook in the base returns null for any input. Only an overriding
        // subclass produces a component.
        return null;
    }

    /**
     * (Null operation on engine) Chance to copy in additional information from the platform-specific schema.
     *
     * @param platformType the platform type (as provided in the supported databases list
     * @param schemaItem   existing schema tool component.
     * @param mutable      the SDS mutability mode
     * @return a new component based on the given schema component and platform type and the mutability mode
     */
    @SuppressWarnings("unused")
    public SchemaToolTable createSchemaToolTable(String platformType, Schema schemaItem, SchemaToolService schemaService, boolean mutable) {
        return null;
    }

    /**
     * (Null operation on engine) Chance to copy in additional information from the platform-specific schema
     *
     * @param platformType the platform type (as provided in the supported databases list
     * @param columnInfo   existing schema tool component.
     * @param mutable      the SDS mutability mode
     * @return a new component based on the given schema component and platform type and the mutability mode
     */
    @SuppressWarnings("unused")
    public SchemaToolColumn createSchemaToolColumn(String platformType, String columnInfo, boolean mutable) throws SqlException {
        return null;
    }

    /**
     * Set up any properties specific to this database. These properties may override default DB or RA properties.
     *
     * @param props the data properties being set up or for the run program
     */
    public void setDefaultDatabaseProperties(HsqlProperties props) {
        // A subclass overriding this method must call super to keep these four defaults. Calling
        // super first lets the subclass replace any of them afterwards. props must not be null
        // because it is dereferenced here.
        props.setProperty("hsqldb.script_format", 2);
        props.setProperty("sql.enforce_strict_size", true);
        props.setProperty("sql.avg_scale", 4);
        props.setProperty("sql.nulls_order", false);
    }

    /**
     * The base has no identity string and returns null for any properties.
     */
    public String getDatabaseIdentityString(HsqlProperties props) throws SqlException {
        return null;
    }
}

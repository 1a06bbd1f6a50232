package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaSchema;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeMetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaKey;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaProvider;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;

/**
 * Class responsible for creating vendor specific implementations of PhoenixAPI
 * components used in building a Phoenix Session.
 */
public abstract class SessionFactory {

    /**
     * Static but neither final nor private, so any class in this package can reassign it.
     */
    static String footprint = "$Revision$";

    /**
     * Returns the accepted vendor specific session options.
     */
    public abstract ConnectionOptions getSessionOptions(String config) throws SqlException;

    /**
     * Creates a vendor specific session.
     */
    public abstract AbstractPhoenixAdapter createSession(AdapterContext context, ConnectionOptions connection,
            ConnectionOptions override, MetaDatabase schema)
            throws SqlException;

    /**
     * Return the accepted vendor-specific configuration options
     */
    public abstract ConnectionOptions getConfigOptions(String config) throws SqlException;

    /**
     * Returns a vendor specific implementation of NativeMetaDatabase.
     */
    public abstract NativeMetaDatabase createNativeMetaData(MetaDatabase metaData, ConnectionOptions options)
            throws SqlException;

    /**
     * Returns a vendor specific implementation of AbstractColumnSet.
     */
    public abstract AbstractColumnSet getTableDefinition(MetaSchema colDef) throws SqlException;

    /**
     * Returns the vendor specific column definition.
     */
    public abstract NamedRequest getColumnDefinition() throws SqlException;

    /**
     * Returns a vendor specific implementation of MetaMapBuilder.
     */
    public abstract MetaMapBuilder createMetaMapBuilder();

    /**
     * Returns a flag that indicates whether a particular vendor allows users to share
     * a configuration or not.
     *
     * @return false in this default implementation
     */
    public boolean allowUsersToShareConfig() {
        // Vendors that permit shared configurations override this; every other vendor reports
        // false.
        return false;
    }

    /**
     * Creates a schema for the schema tool.
     *
     * @param schemaName name that will be assigned to the schema being built.
     * @return null in this default implementation.
     */
    public SchemaTable createSchemaToolSchema(final String schemaName, final boolean isUseApertureExtensions) {
        // Callers must cope with null from this and the other schema tool factories below, since
        // any vendor that does not override them returns null.
        return null;
    }

    /**
     * Creates a table for the schema tool.
     * 
     * @param tableName name that will be assigned to the table being built.
     * @param schemaObject schema the table belongs to.
     * @return null in this default implementation.
     */
    public SchemaKey createSchemaToolTable(final String tableName, final SchemaTable schemaObject,
            final SchemaProvider provider, final boolean isThisTableARootTable) {
        return null;
    }

    /**
     * Creates a table column for the schema tool.
     * 
     * @param columnName name of the column being created.
     * @return null in this default implementation.
     */
    public SchemaColumn createSchemaToolColumn(final String columnName, final String tablePK,
        final boolean isThisColumnAForeignKey) throws SqlException {
        return null;
    }

    /**
     * Sets the default database properties.
     *
     * @param props Database properties.
     */
    public void setDefaultDatabaseProperties(final HsqlProperties props) {
        // Every vendor gets these four settings unless its override skips calling this method.
        // props must not be null, or the first call throws NullPointerException.
        props.setProperty("hsqldb.script_format", 2);
        props.setProperty("sql.enforce_strict_size", true);
        props.setProperty("sql.avg_scale", 4);
        props.setProperty("sql.nulls_order", false);
    }

    /**
     * Returns the database identity string.
     *
     * @param props Database properties.
     * @return null in this default implementation.
     */
    public String getDatabaseIdentityString(final HsqlProperties props) throws SqlException {
        // Callers must handle null, which is what any vendor that does not override this returns.
        return null;
    }

}

/*
 * Supplies the MongoDB-specific objects that the DriverApiBase framework asks for: sessions,
 * native metadata, table and column definitions, schema tool schemas, tables and columns, a meta
 * map builder, a type factory and a schema cache migrator. The factory passes itself into the
 * session, metadata, meta map builder and migrator it creates, so each of those is bound to this
 * factory instance. It keeps no fields of its own. It also adjusts the driver properties before
 * use and decides which schema file versions may be upgraded automatically, rejecting version 1.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate.MongoDBMigrateProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RequestPool;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaCacheMigrator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolService;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolTable;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.SqlLibrary;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.MongoDBSchemaColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.schemainfo.NormalizedField;

import java.util.Properties;

public class MongoDBFactory extends DriverApiBase
{
    public MongoDBFactory()
    {
        super("MongoDB");
    }

    @Override
    public RestSession createSession(final ResultContext resultContext, final ConnectionOptions options, final ConnectionOptions overrideOptions, final MetaDatabase metaDatabase)
    {
        // A new session is built on every call and receives this factory, both the base and the
        // override option sets, and the shared metadata database.
        return new MongoDBSession(this, resultContext, options, overrideOptions, metaDatabase);
    }

    @Override
    public AbstractNativeMetaData createNativeMetaData(final MetaDatabase metaDatabase, final ConnectionOptions options)
    {
        return new MongoDBMetaData(metaDatabase, this, options);
    }

    @Override
    public TableDefinition createTableDefinition(final DatabaseInfo databaseInfo)
    {
        return new MongoDBTableDefinition(databaseInfo);
    }

    @Override
    public ColumnDefinition createColumnDefinition()
    {
        return new MongoDBColumnDefinition();
    }

    @Override
    public Schema createSchemaToolSchema(final String name, final boolean isCaseInsensitive)
    {
        // Schema tool schemas carry only the name and the case-sensitivity flag; the constructor's
        // second argument is left null.
        return new Schema(name, null, isCaseInsensitive);
    }

    @Override
    public SchemaToolTable createSchemaToolTable(final String name, final Schema schema, final SchemaToolService service,
                                                       final boolean isCaseInsensitive)
    {
        // Schema tool tables are created as NormalizedField objects, which keep the owning schema,
        // the schema tool service and the case flag.
        return new NormalizedField(name, schema, service, isCaseInsensitive);
    }

    @Override
    public SchemaToolColumn createSchemaToolColumn(final String name, final String nativeName,
                                                                     final boolean isCaseInsensitive)
    {
        // Columns keep both the display name and the native name, so the two can differ.
        return new MongoDBSchemaColumn(name, nativeName, isCaseInsensitive);
    }

    @Override
    public boolean allowUsersToShareConfig()
    {
        return true;
    }

    @Override
    public RequestPool createRequestPool()
    {
        return null;
    }

    @Override
    public boolean usesSchemaTool()
    {
        return true;
    }

    @Override
    public MetaMapBuilder createMetaMapBuilder()
    {
        return new MongoDBMetaMapBuilder(this);
    }

    @Override
    public void setDriverProperties(final Properties driverProperties)
    {
        // turn off space padding of CHAR values
        driverProperties.setProperty("sql.pad_space", "false");

        // disable a fixed set of features unless already configured
        if (driverProperties.getProperty("clouddisablefeatures") == null)
        {
            // Set only when the property is absent, so a value the caller already supplied is
            // kept; the number is stored as its decimal string.
            driverProperties.setProperty("clouddisablefeatures",
                                         Integer.toString(119));
        }
    }

    @Override
    public String getVersion()
    {
        return null;
    }

    @Override
    public String getEffectiveUser(final String userName)
    {
        // The supplied user name is ignored and the same fixed name is returned for every user.
        return "MongoDBUser";
    }

    @Override
    public MongoDBTypeFactory getTypeFactory()
    {
        // Returns the shared static instance instead of creating one per call.
        return MongoDBTypeFactory.factory;
    }

    @Override
    public SchemaCacheMigrator getSchemaCacheMigrator(final SqlLibrary library, final LogBuilder logBuilder)
    {
        // A new migrator is created on every call, bound to this factory and the given SQL library
        // and log builder.
        return new MongoDBMigrateProvider(this, library, logBuilder);
    }

    @Override
    public boolean allowFileVersionUpgrade(final String versionFound)
    {
        // Only the exact string "1" is rejected; because the constant is the receiver, a null
        // version does not throw and falls through to true, as does "2".
        if ("1".equals(versionFound))
        {
            // Error 9936 carries a message telling the user to open and re-save version 1 files in
            // the Schema Tool, after backing them up.
            throw ExceptionFactory.newException(9936,
                                                new Object[] {"Version 1 files are not able to be auto-upgraded. " +
                                                    "Version 2 files are able to be auto-upgraded. " +
                                                    "You can use the Schema Tool to upgrade from version 1 to version 2 " +
                                                    "by opening the version 1 file and then saving it. " +
                                                    "Before upgrading from version 1 to version 2 using the Schema Tool " +
                                                    "please be sure to save a backup of your version 1 files."});
        }
        return true;
    }

    /**
     * Always returns 'false' as changing the plurality
     * of the name is not allowed.
     */
    @Override
    public boolean allowChangeToPluralityOfName()
    {
        return false;
    }
}

/*
 * Plugs MongoDB-specific steps into the schema cache migration driven by SchemaCacheMigrator. Each
 * write call builds a fresh migrator over the given StAX reader and writer and lets it copy the
 * body. Native schemas go through NativeSchemaMigrator, while relational schemas go through
 * TypeMigrator, which also gets the type factory and both option sets.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBTypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaCacheMigrator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.SqlLibrary;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class MongoDBMigrateProvider extends SchemaCacheMigrator {
    private final MongoDBTypeFactory typeFactory;

    public MongoDBMigrateProvider(DriverApiBase driverApi, SqlLibrary sqlLib, LogBuilder logBuilder) {
        super(driverApi, sqlLib, logBuilder);
        // The cast assumes the driver API supplies a MongoDBTypeFactory; any other factory fails
        // here with a ClassCastException.
        this.typeFactory = (MongoDBTypeFactory) driverApi.getTypeFactory();
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaCacheMigrator
    public void writeNativeSchema(int version, XMLStreamReader source, XMLStreamWriter target, ConnectionOptions sessionOptions) throws XMLStreamException {
        // The version argument is not consulted, so one migrator handles every input version.
        NativeSchemaMigrator migrator = new NativeSchemaMigrator(source, target, this.logBuilder);
        migrator.writeBody();
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaCacheMigrator
    public void writeSchema(int version, XMLStreamReader source, XMLStreamWriter target, ConnectionOptions sessionOptions, ConnectionOptions connectionOptions) throws XMLStreamException {
        TypeMigrator migrator = new TypeMigrator(source, target, this.typeFactory, sessionOptions, connectionOptions, this.logBuilder);
        migrator.writeBody();
    }
}

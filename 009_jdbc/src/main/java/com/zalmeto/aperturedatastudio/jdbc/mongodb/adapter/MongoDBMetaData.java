package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.CollationRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TextTraits;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;

/**
 * The native metadata of a MongoDB server: one package per database, holding its collections as
 * found by the scanner, and the server's version.
 */
public class MongoDBMetaData extends AbstractNativeAdapter {

    /** MongoDB compares strings by their bytes, so text types use the binary collation. */
    public static final TextTraits CHAR_SEMANTICS = CollationRegistry.getBinaryCollation();
    public static final TextTraits VARCHAR_SEMANTICS = CollationRegistry.getBinaryCollation();

    /**
     * The version of the native metadata this class writes and expects to read back: the one
     * NativeSchemaMigrator upgrades older files to.
     */
    private static final int VERSION = 3;

    private String databaseVersion;

    public MongoDBMetaData(MetaDatabase metaDatabase, DriverApiBase factory, ConnectionOptions options) {
        super(metaDatabase, factory, options);
    }

    @Override
    protected MongoDBMetaPackage createNativePackage() {
        return new MongoDBMetaPackage(this);
    }

    /** One package per database of the server, with the collections the scanner finds in it. */
    @Override
    protected void initializeNativeMetaData(RestSession session) {
        MongoDBScanner scanner = new MongoDBScanner((MongoDBSession) session);
        ArrayList<MetaPackage> packages = new ArrayList<MetaPackage>();
        for (SchemaInfo schema : scanner.detectSchemas()) {
            MongoDBMetaPackage pkg = createNativePackage();
            // the package reads the schema's tables as already detected (getTables(null))
            schema.getTables(scanner);
            pkg.initializeFromServerDefinition(schema, scanner);
            packages.add(pkg);
        }
        setPackages(packages);
    }

    @Override
    public int getExpectedVersion() {
        return VERSION;
    }

    /** Every document is keyed by its _id. */
    @Override
    public String getRowIdColumnName() {
        return "_id";
    }

    @Override
    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(String version) {
        this.databaseVersion = version;
    }
}

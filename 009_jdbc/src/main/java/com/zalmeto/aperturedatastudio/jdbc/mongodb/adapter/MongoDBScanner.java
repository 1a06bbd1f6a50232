package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaDetector;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.SchemaInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.SchemaMetadataReader;

import java.util.ArrayList;

/**
 * Discovers the databases, collections and fields of the server a session is connected to,
 * through a SchemaMetadataReader on the session's connection: listDatabases; listCollections on
 * servers from 3.0 (version 30000), the system.namespaces query before; fields by sampling.
 */
public class MongoDBScanner implements SchemaDetector {
    private final MongoDBSession session;

    public MongoDBScanner(MongoDBSession session) {
        this.session = session;
    }

    private SchemaMetadataReader reader() {
        return new SchemaMetadataReader(session, session.getBSONRequest());
    }

    @Override
    public ArrayList<SchemaInfo> detectSchemas() {
        return reader().getSchemaListFromServer();
    }

    @Override
    public ArrayList<TableInfo> detectTables(SchemaInfo schema) {
        if (session.getServerInfo().getServerVersion() >= MongoDBServerInfo.VERSION_3_0_0) {
            return reader().getTablesFromOpQuery(schema);
        }
        return reader().getTables(schema);
    }

    @Override
    public ArrayList<SchemaToolColumn> detectColumns(TableInfo tableInfo) {
        return reader().getColumns(tableInfo);
    }
}

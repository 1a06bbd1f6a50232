package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ChainBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.TableInfo;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.persist.ConnectionProperties;

/**
 * The entry point of an adapter: it creates the adapter's connections, sessions, schemas and
 * query builders.
 */
public abstract class AdapterFactory {
    public abstract ConnectionIdentity getConnection(String name) throws SqlException;

    public abstract MetaSession createSession(MetaResult metaResult, ConnectionIdentity connectionIdentity,
            MetaDatabase metaDatabase) throws SqlException;

    public abstract ConfigState getDatabase(String name) throws SqlException;

    public abstract ResourceWriter createSchema(MetaDatabase database, ConfigState config) throws SqlException;

    public abstract QueryBuilder createQueryBuilder(TableInfo tableInfo) throws SqlException;

    public abstract Adapter createStatementFactory() throws SqlException;

    public abstract boolean isSchemaSupported();

    public abstract ChainBuilder createMetadataFactory();

    public abstract String extractSizeOptions(ConnectionProperties props) throws SqlException;
}

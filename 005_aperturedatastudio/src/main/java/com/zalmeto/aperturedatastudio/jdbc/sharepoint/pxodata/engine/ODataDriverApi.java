package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.props.ConfigTemplate;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataFactory;

/**
 * What the SQL engine (part 009's phoenix engine) asks of an OData driver: its sessions, native
 * metadata and types, made over the driver's OData factory and configuration template.
 */
public class ODataDriverApi extends DriverApiBase {
    final ODataFactory odataFactory;
    final ConfigTemplate configTemplate;

    public ODataDriverApi(ODataFactory odataFactory, ConfigTemplate configTemplate) {
        super(odataFactory.getName());
        this.odataFactory = odataFactory;
        this.configTemplate = configTemplate;
    }

    @Override
    public RestSession createSession(ResultContext context, ConnectionOptions options, ConnectionOptions configOptions, MetaDatabase database) {
        return new ODataSqlSession(this, context, options, configOptions, database);
    }

    @Override
    public AbstractNativeMetaData createNativeMetaData(MetaDatabase database, ConnectionOptions configOptions) {
        return new ODataNativeMetaData(database, this, configOptions);
    }

    @Override
    public TypeFactory<?> getTypeFactory() {
        return ODataSqlTypes.INSTANCE;
    }

    @Override
    public String getVersion() {
        return null;
    }
}

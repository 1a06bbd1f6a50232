package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.props.TemplateBase;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestDriverBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * What the SQL engine (part 009's phoenix engine) asks of a REST driver: its sessions, native
 * metadata and types, made over the driver's REST factory and configuration template.
 */
public class RestDriverApi extends DriverApiBase {
    final RestDriverBase restFactory;
    final TemplateBase configTemplate;

    public RestDriverApi(RestDriverBase restFactory, TemplateBase configTemplate) {
        super(restFactory.getDriver());
        this.restFactory = restFactory;
        this.configTemplate = configTemplate;
    }

    @Override
    public RestSession createSession(ResultContext context, ConnectionOptions options, ConnectionOptions configOptions, MetaDatabase database) {
        return new RestSqlSession(this, context, options, configOptions, database);
    }

    @Override
    public AbstractNativeMetaData createNativeMetaData(MetaDatabase database, ConnectionOptions configOptions) {
        return new RestNativeMetaData(database, this, configOptions);
    }

    @Override
    public TypeFactory<?> getTypeFactory() {
        return RestSqlTypes.INSTANCE;
    }

    @Override
    public String getVersion() {
        return restFactory.getVersion();
    }
}

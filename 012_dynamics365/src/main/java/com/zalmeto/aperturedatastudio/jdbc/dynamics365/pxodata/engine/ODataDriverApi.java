package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/** What the SQL engine (part 009's phoenix engine) asks of the driver: its sessions, native metadata and types. */
public class ODataDriverApi extends DriverApiBase
{
    public ODataDriverApi(String driverName)
    {
        super(driverName);
    }

    @Override
    public RestSession createSession(ResultContext context, ConnectionOptions options, ConnectionOptions configOptions, MetaDatabase database)
    {
        return new ODataSqlSession(this, context, options, configOptions, database);
    }

    @Override
    public AbstractNativeMetaData createNativeMetaData(MetaDatabase database, ConnectionOptions configOptions)
    {
        return new ODataNativeMetaData(database, this, configOptions);
    }

    @Override
    public TypeFactory<?> getTypeFactory()
    {
        return ODataSqlTypes.INSTANCE;
    }

    @Override
    public String getVersion()
    {
        return null;
    }
}

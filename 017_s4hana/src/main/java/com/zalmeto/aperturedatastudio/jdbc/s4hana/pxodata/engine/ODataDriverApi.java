package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractNativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataDriver;

/**
 * What the SQL engine (part 009's phoenix engine) asks of an OData driver: its sessions, native
 * metadata and types, made over the part's OData driver.
 */
public class ODataDriverApi extends DriverApiBase {
    final ODataDriver driver;

    /** @param name the driver's name in the engine, e.g. "S4Hana" for S4HanaDriver */
    public ODataDriverApi(String name, ODataDriver driver) {
        super(name);
        this.driver = driver;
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
        return driver.getVersion();
    }
}

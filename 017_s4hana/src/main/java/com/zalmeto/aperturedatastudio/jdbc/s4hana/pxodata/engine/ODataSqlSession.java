package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ReadSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaColumn;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataFeedReader;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataPackage;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataProperty;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSchema;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The SQL engine's session of an OData connection: the part's OData session on the ServiceURL
 * (with the ServiceList, ServiceRelativePath, User and Password of the connection) reads the
 * services' metadata and the rows of the engine's selects.
 */
public class ODataSqlSession extends RestSession {
    private final ODataDriverApi api;
    private ODataSession session;
    private ODataMetaData model;

    ODataSqlSession(ODataDriverApi api, ResultContext context, ConnectionOptions options, ConnectionOptions configOptions,
                    MetaDatabase database) {
        super(api, context, options, configOptions, database);
        this.api = api;
    }

    /** The connection and configuration options as the part's property set. */
    private PropertySet getPropertySet() {
        Properties settings = new Properties();
        settings.putAll(getConfigOptions().getProperties());
        settings.putAll(getOptions().getProperties());
        return new PropertySet(settings);
    }

    /** The part's OData session, opened on first use. */
    public ODataSession getSession() {
        if (session == null) {
            PropertySet props = getPropertySet();
            session = (ODataSession) api.driver.createSession(new ConnectSpec(props.getString("ServiceURL", null)), props, props,
                new MetaSource(api.getDriver()));
            session.open();
        }
        return session;
    }

    /** The OData metadata of the connection's services, read once. */
    public ODataMetaData getModel() {
        if (model == null) {
            ODataMetaData metaData = (ODataMetaData) api.driver.createNativeMetaData(new MetaSource(api.getDriver()), getPropertySet());
            metaData.initialize(getSession());
            model = metaData;
        }
        return model;
    }

    /** The entity set the engine's table stands for. */
    private ODataSchema getSchema(MetaObject table) {
        for (PackageMeta packageMeta : getModel().getPackages()) {
            if (packageMeta.getName().equals(table.getOwner().getName())) {
                for (ODataSchema schema : ((ODataPackage) packageMeta).getSchemas()) {
                    if (schema.getName().equals(table.getName())) {
                        return schema;
                    }
                }
            }
        }
        return null;
    }

    /** The rows of the select: its columns as read are all the properties of the entity set, flattened. */
    @Override
    public RowCursor executeReader(NestedSelect select, long maxRows, boolean computeTotal) {
        ODataSchema schema = getSchema(select.getTableMetadata().getMetaObject());
        Map<List<String>, ODataProperty> leaves = schema.getLeafProperties();
        List<List<String>> paths = new ArrayList<>(leaves.keySet());
        MetaColumn[] selected = new MetaColumn[select.getColumnCount()];
        for (int i = 0; i < selected.length; i++) {
            String name = select.getColumn(i).getColumn().getName();
            for (List<String> path : paths) {
                if (String.join("_", path).equals(name)) {
                    selected[i] = leaves.get(path);
                }
            }
        }
        return new ODataFeedReader(getSession(), new ReadSpec(() -> schema, leaves.values().toArray(), selected), paths, select);
    }

    @Override
    public String getNativeCommandText(NestedSelect select) {
        return select.getTableMetadata().getMetaObject().getName();
    }

    /** Opening reads the services' metadata, so the credentials and the ServiceList are checked at connect. */
    @Override
    public void open() {
        super.open();
        getModel();
    }

    @Override
    public void close() {
        super.close();
        if (session != null) {
            session.close();
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.SqlExceptions;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;

import java.util.ArrayList;
import java.util.List;

/** The metadata of one service: a schema for each entity set of its default container. */
public class ODataPackage implements PackageMeta {
    protected final ODataMetaData metaData;
    protected String name;
    protected String serviceUrl;
    protected boolean isDefault;
    protected List<ODataSchema> schemas = new ArrayList<>();

    public ODataPackage(ODataMetaData metaData) {
        this.metaData = metaData;
    }

    /** Builds the schemas from the service's EDM, which must already be in the repository. */
    public void initialize(ODataSession session, String serviceUrl) {
        this.serviceUrl = serviceUrl;
        name = session.getPackageName(serviceUrl, metaData.getOData2EdmRepo());
        Edm edm = metaData.getOData2EdmRepo().getEdm(serviceUrl);
        ODataMetadataListener listener = session.getMetadataListener();
        try {
            List<ODataSchema> built = new ArrayList<>();
            for (EdmEntitySet entitySet : edm.getDefaultEntityContainer().getEntitySets()) {
                ODataSchema schema = new ODataSchema(this);
                schema.initializeOData2(session, entitySet, listener);
                listener.onSchema(session, schema);
                built.add(schema);
            }
            schemas = built;
        } catch (EdmException e) {
            throw SqlExceptions.create(session.errorContext, e, 9504);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public List<ODataSchema> getSchemas() {
        return schemas;
    }
}

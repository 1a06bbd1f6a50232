package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaContainer;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetadataContext;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.Session;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata2.adapter.EdmCache;

import java.util.ArrayList;
import java.util.List;

/** Native metadata of OData sources: one package for each service URL, the first the default. */
public class ODataMetaData extends MetaContainer implements NativeMetaData, AuditAwareMetaData {
    protected final PropertySet requesterData;
    private final List<String> auditFields = new ArrayList<>();
    /** OData2 EDM cache, created when the metadata is initialized. */
    protected EdmCache odata2Repo;

    public ODataMetaData(MetaInfo metaInfo, MetaSource metaSource, PropertySet requesterData) {
        super(metaInfo, metaSource);
        this.requesterData = requesterData;
    }

    @Override
    public void initialize(Session session) {
        ConnectionContext context = (ConnectionContext) session;
        odata2Repo = new EdmCache();
        odata2Repo.initialize(context);
        for (String serviceUrl : context.getServiceUrlList(odata2Repo)) {
            ODataMetaPackage odataPackage = createNativePackage();
            odataPackage.initialize(context, serviceUrl);
            addPackage(odataPackage);
        }
        // Requires at least one service URL; an empty list throws IndexOutOfBoundsException here.
        getPackage(0).setDefault(true);
        postInitialize(new MetadataContext(context.getConfigOptions()));
    }

    protected ODataMetaPackage createNativePackage() {
        return new ODataMetaPackage(this);
    }

    @Override
    public boolean isAuditField(String fieldName) {
        return auditFields.contains(fieldName);
    }

    @Override
    public EdmCache getOData2EdmRepo() {
        return odata2Repo;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaObject;

/** The model a MetadataBuilder maps: its packages, the options, and how names resolve to objects. */
public class MetadataSource {
    final MetaContainer metaModel;
    final MetadataContext context;

    public MetadataSource(MetaContainer metaModel, MetadataContext context) {
        this.metaModel = metaModel;
        this.context = context;
    }

    public MetaContainer getMetaModel() {
        return metaModel;
    }

    public MetadataContext getContext() {
        return context;
    }

    /** The object itself, or the object of that name in the default package. */
    public MetaObject resolve(Object object) {
        if (object instanceof MetaObject) {
            return (MetaObject) object;
        }
        return metaModel.getPackage(0).getMetaObject(String.valueOf(object));
    }
}

package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaInfo;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;

import java.util.ArrayList;
import java.util.List;

/** The metadata of a source: its packages, made by the factory that made this container. */
public abstract class MetaContainer {
    protected final MetaInfo metaInfo;
    protected final MetaSource factory;
    protected final List<MetaPackageBase> packages = new ArrayList<>();

    protected MetaContainer(MetaInfo metaInfo, MetaSource factory) {
        this.metaInfo = metaInfo;
        this.factory = factory;
    }

    public MetaSource getFactory() {
        return factory;
    }

    public int getPackageCount() {
        return packages.size();
    }

    public MetaPackageBase getPackage(int index) {
        return packages.get(index);
    }

    protected void addPackage(MetaPackageBase metaPackage) {
        packages.add(metaPackage);
    }

    /** Completes every scalar field once all packages are loaded. */
    protected void postInitialize(MetadataContext context) {
        for (MetaPackageBase metaPackage : packages) {
            for (MetadataHolder object : metaPackage.objects) {
                for (MetaProperty field : object.fields) {
                    if (field instanceof MetaObjectBase) {
                        ((MetaObjectBase) field).postInitialize(context);
                    }
                }
            }
        }
    }
}

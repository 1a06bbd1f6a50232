package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;

/** A table of a MetaPackage. */
public class MetaTable extends QueryMetadata {
    final MetaPackage metaPackage;

    public MetaTable(MetaPackage metaPackage) { this.metaPackage = metaPackage; }
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

/** What a metadata mapper works with: the driver's configuration and the loaded metadata. */
public class DriverContext
{
    private final PropertyBag configOptions;
    private final MetaModel metaModel;
    private final String keywordConflictSuffix;

    /** The suffix is added to a mapped name that is a SQL keyword; null to leave such names. */
    public DriverContext(PropertyBag configOptions, MetaModel metaModel, String keywordConflictSuffix)
    {
        this.configOptions = configOptions;
        this.metaModel = metaModel;
        this.keywordConflictSuffix = keywordConflictSuffix;
    }

    public PropertyBag getConfigOptions()
    {
        return configOptions;
    }

    public MetaModel getMetaModel()
    {
        return metaModel;
    }

    public String getKeywordConflictSuffix()
    {
        return keywordConflictSuffix;
    }
}

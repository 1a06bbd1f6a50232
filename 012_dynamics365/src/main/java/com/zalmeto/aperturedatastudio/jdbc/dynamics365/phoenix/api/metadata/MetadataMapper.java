package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.DriverContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeSession;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.PropertyBag;

/**
 * Maps native metadata to what SQL sees: the name of each table and field, which are hidden, and
 * the relations between the tables. By default names are kept and nothing is hidden.
 */
public abstract class MetadataMapper
{
    protected final PropertyBag configOptions;
    protected final MetaModel metaModel;
    protected final String keywordConflictSuffix;
    protected final NameResolver nameResolver = this::resolveName;

    protected MetadataMapper(DriverContext context)
    {
        this.configOptions = context.getConfigOptions();
        this.metaModel = context.getMetaModel();
        this.keywordConflictSuffix = context.getKeywordConflictSuffix();
    }

    public abstract void readConfigOptions(NativeSession session);

    /** The SQL name of a table or field; null for a hidden one. */
    public String resolveName(Object metadataObject)
    {
        if (metadataObject instanceof Metadata)
            return isHiddenObject((Metadata) metadataObject) ? null : getObjectName((Metadata) metadataObject);
        if (metadataObject instanceof PropertyPath)
            return isHiddenField((PropertyPath) metadataObject) ? null : getFieldName((PropertyPath) metadataObject);
        return String.valueOf(metadataObject);
    }

    /** The relations the user sees. */
    public List<AttributeDescriptor> getAttributes(SecurityContext securityContext)
    {
        ArrayList<AttributeDescriptor> result = new ArrayList<>();
        collectAttributes(securityContext, result);
        return result;
    }

    protected abstract void collectAttributes(SecurityContext securityContext, ArrayList<AttributeDescriptor> resultList);

    protected boolean isHiddenPackage(MetaPackage metaPackage)
    {
        return false;
    }

    protected boolean isHiddenObject(Metadata metaObject)
    {
        return false;
    }

    protected boolean isHiddenReference(MetaReference reference)
    {
        return reference.getOwnerObject() == null || isHiddenObject(reference.getOwnerObject());
    }

    protected boolean isHiddenField(PropertyPath field)
    {
        return false;
    }

    protected String getObjectName(Metadata metaObject)
    {
        return metaObject.getName();
    }

    protected String getFieldName(PropertyPath field)
    {
        return field.getName();
    }
}

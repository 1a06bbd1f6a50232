package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmException;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.NativeContainer;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.EntityType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaModel;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaReference;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.EdmCache;

/**
 * A table of an OData service: an entity set (or singleton) of a service URL, with its properties
 * as fields, its entity type and what the service's conventions say of it.
 */
public class ODataMetadataSet extends NativeContainer implements TableMetadata
{
    private final String serviceUrl;
    private final boolean odata2;
    private FullQualifiedName typeName;
    private boolean countable = true;
    private boolean singleton;
    private boolean supported = true;
    private boolean internal;
    private boolean visible = true;
    private boolean dualWrite;
    private EdmCache edmCache;
    private final List<ODataRelation> relations = new ArrayList<>();
    private MetaModel metaModel;

    public ODataMetadataSet(String name, String serviceUrl, boolean odata2)
    {
        super(name);
        this.serviceUrl = serviceUrl;
        this.odata2 = odata2;
    }

    public String getServiceUrl()
    {
        return serviceUrl;
    }

    public boolean isOData2()
    {
        return odata2;
    }

    public FullQualifiedName getTypeName()
    {
        return typeName;
    }

    public void setTypeName(FullQualifiedName typeName)
    {
        this.typeName = typeName;
    }

    public String getEntityTypeName()
    {
        return typeName == null ? null : typeName.getName();
    }

    public EntityType getEntityType()
    {
        return new EntityType(typeName == null ? null : typeName.getFullQualifiedNameAsString());
    }

    @Override
    public PxoDataProperty getField(int index)
    {
        return (PxoDataProperty) getNativeField(index);
    }

    public PxoDataProperty getPropertyAt(int index)
    {
        return getField(index);
    }

    public PxoDataProperty findColumn(String name)
    {
        return (PxoDataProperty) findField(name);
    }

    public PxoDataProperty findProperty(String name)
    {
        return (PxoDataProperty) findField(name);
    }

    public void addRelation(ODataRelation relation)
    {
        relations.add(relation);
    }

    /** The navigation of the name, or null. */
    public ODataRelation getRelation(String name)
    {
        for (ODataRelation relation : relations)
        {
            if (relation.getName().equals(name))
                return relation;
        }
        return null;
    }

    @Override
    public int getReferenceCount()
    {
        return relations.size();
    }

    @Override
    public MetaReference getReference(int index)
    {
        return relations.get(index);
    }

    @Override
    public MetaModel getMetaData()
    {
        return metaModel;
    }

    public void setMetaData(MetaModel metaModel)
    {
        this.metaModel = metaModel;
    }

    public boolean isCountable()
    {
        return countable;
    }

    public boolean isSingleton()
    {
        return singleton;
    }

    public void setSingleton(boolean singleton)
    {
        this.singleton = singleton;
    }

    /** A table the driver does not support is left out of the catalog. */
    public boolean isExcluded()
    {
        return !supported;
    }

    public void setSupported(boolean supported)
    {
        this.supported = supported;
    }

    public boolean isInternal()
    {
        return internal;
    }

    public void setInternal(boolean internal)
    {
        this.internal = internal;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setDualWrite(boolean dualWrite)
    {
        this.dualWrite = dualWrite;
    }

    public void setEdmCache(EdmCache edmCache)
    {
        this.edmCache = edmCache;
    }

    /** The OData v2 entity set, from the EDM of the service URL (loaded once per table). */
    public EdmEntitySet getEntitySet(ODataSession session)
    {
        if (edmCache == null)
            edmCache = session.createOData2Repo();
        try
        {
            return edmCache.getEntitySet2(serviceUrl, getName(), session);
        }
        catch (EdmException e)
        {
            throw ErrorFactory.create(session.logBuilder, e, 9503);
        }
    }

    @Override
    public Metadata getMetadata()
    {
        return this;
    }

    @Override
    public Metadata getTable()
    {
        return this;
    }

    @Override
    public Metadata getTableType()
    {
        return this;
    }
}

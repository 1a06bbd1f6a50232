package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmNavigationPropertyBinding;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmSingleton;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmTyped;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.EdmCache;

/**
 * The tables of a connection's OData services: for each service URL the entity sets (and
 * singletons) of its EDM become tables, their primitive properties fields and their bound
 * navigations relations, enriched by the service's enricher and added to the catalog unless hidden or unsupported.
 */
public class ODataMetaPackage implements MetaPackage
{
    protected final MetaDatabase database;
    private final List<ODataMetadataSet> tables = new ArrayList<>();

    public ODataMetaPackage(MetaDatabase database)
    {
        this.database = database;
    }

    public MetaDataEnricher createMetaDataEnricher(ODataSession session)
    {
        return DefaultMetaDataEnricher.INSTANCE;
    }

    public List<ODataMetadataSet> getTables()
    {
        return tables;
    }

    @Override
    public int getObjectCount()
    {
        return tables.size();
    }

    @Override
    public ODataMetadataSet getMetaObject(int index)
    {
        return tables.get(index);
    }

    @Override
    public ODataMetadataSet getMetaObject(String name)
    {
        for (ODataMetadataSet table : tables)
        {
            if (table.getName().equals(name))
                return table;
        }
        return null;
    }

    public void load(ODataSession session)
    {
        MetaDataEnricher enricher = createMetaDataEnricher(session);
        enricher.initialize(session);
        EdmCache repo = session.createOData2Repo();
        for (String url : session.getServiceUrlList(repo))
        {
            try
            {
                if (session.isOData2(url))
                    loadOData2(session, url, repo, enricher);
                else
                    loadOData4(session, url, enricher);
            }
            catch (EdmException e)
            {
                throw ErrorFactory.create(session.logBuilder, e, 9503);
            }
        }
    }

    private void loadOData4(ODataSession session, String url, MetaDataEnricher enricher)
    {
        Edm edm = session.getEdm(url);
        EdmEntityContainer container = edm.getEntityContainer();
        List<ODataMetadataSet> loaded = new ArrayList<>();
        for (org.apache.olingo.commons.api.edm.EdmEntitySet entitySet : container.getEntitySets())
            loaded.add(newOData4Table(session, url, entitySet.getName(), entitySet.getEntityType()));
        for (org.apache.olingo.commons.api.edm.EdmEntitySet entitySet : container.getEntitySets())
        {
            ODataMetadataSet table = find(loaded, entitySet.getName());
            for (EdmNavigationPropertyBinding binding : entitySet.getNavigationPropertyBindings())
            {
                EdmNavigationProperty navigation = entitySet.getEntityType().getNavigationProperty(binding.getPath());
                if (navigation != null)
                    table.addRelation(new ODataRelation(binding.getPath(), table, find(loaded, binding.getTarget()),
                        navigation.getPartner() == null ? null : navigation.getPartner().getName()));
            }
        }
        for (ODataMetadataSet table : loaded)
            addTable(session, enricher, table);
        for (EdmSingleton singleton : container.getSingletons())
        {
            ODataMetadataSet table = newOData4Table(session, url, singleton.getName(), singleton.getEntityType());
            table.setSingleton(true);
            addTable(session, enricher, table);
        }
    }

    private static ODataMetadataSet find(List<ODataMetadataSet> tables, String name)
    {
        for (ODataMetadataSet table : tables)
        {
            if (table.getName().equals(name))
                return table;
        }
        return null;
    }

    private ODataMetadataSet newOData4Table(ODataSession session, String url, String name, EdmEntityType type)
    {
        ODataMetadataSet table = new ODataMetadataSet(name, url, false);
        table.setTypeName(type.getFullQualifiedName());
        ODataTypeMapper types = session.getTypeFactory();
        for (String propertyName : type.getPropertyNames())
        {
            EdmProperty property = type.getStructuralProperty(propertyName);
            TypeDescriptor descriptor = property.isCollection() ? null : types.mapOData4EdmTypeToInternalType(property.getType());
            if (descriptor != null)
            {
                PxoDataProperty field = new PxoDataProperty(session, descriptor);
                field.initFromProperty(session, property, false);
                table.addField(field);
            }
        }
        return table;
    }

    private void loadOData2(ODataSession session, String url, EdmCache repo, MetaDataEnricher enricher) throws EdmException
    {
        ODataTypeMapper types = session.getTypeFactory();
        for (org.apache.olingo.odata2.api.edm.EdmEntitySet entitySet : repo.getTask(url, session).getEdm().getEntitySets())
        {
            ODataMetadataSet table = new ODataMetadataSet(entitySet.getName(), url, true);
            org.apache.olingo.odata2.api.edm.EdmEntityType type = entitySet.getEntityType();
            table.setTypeName(new FullQualifiedName(type.getNamespace(), type.getName()));
            table.setEdmCache(repo);
            for (String propertyName : type.getPropertyNames())
            {
                EdmTyped typed = type.getProperty(propertyName);
                TypeDescriptor descriptor = types.mapEdmTypeToInternalType(typed.getType());
                if (descriptor != null && typed instanceof org.apache.olingo.odata2.api.edm.EdmProperty)
                {
                    PxoDataProperty field = new PxoDataProperty(session, descriptor);
                    field.initFromProperty(session, (org.apache.olingo.odata2.api.edm.EdmProperty) typed, false);
                    table.addField(field);
                }
            }
            addTable(session, enricher, table);
        }
    }

    private void addTable(ODataSession session, MetaDataEnricher enricher, ODataMetadataSet table)
    {
        for (int i = 0; i < table.getFieldCount(); i++)
        {
            PxoDataProperty field = table.getField(i);
            field.postInitialize(session);
            enricher.enrichMetaField(session, field);
        }
        enricher.enrichMetaObject(session, table);
        tables.add(table);
        if (table.isVisible() && !table.isExcluded())
            database.addTable(table);
    }
}

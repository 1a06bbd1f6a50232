package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.engine;

import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.odata2.api.edm.EdmException;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetadataSet;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.PxoDataProperty;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * The native metadata the SQL engine maps to tables: one package, DYNAMICS365, with an object per
 * table of the session's catalog and a field per property, keyed as the entity type is.
 */
public class ODataNativeMetaData extends ServiceNativeAdapter
{
    private String service;

    public ODataNativeMetaData(MetaDatabase database, DriverApiBase factory, ConnectionOptions configOptions)
    {
        super(database, factory, configOptions);
    }

    @Override
    protected void initializeNativeMetaData(RestSession sqlSession)
    {
        Dynamics365Session session = ((ODataSqlSession) sqlSession).getSession();
        service = session.getDynamics365Service().name();
        MetaObjectRegistry registry = createNativePackage();
        registry.setName("DYNAMICS365");
        registry.setDefault(true);
        List<NativeMetaObject> objects = new ArrayList<>();
        for (Metadata table : session.getCatalog().getTables())
        {
            ODataMetadataSet set = (ODataMetadataSet) table;
            List<String> keys = keyNames(session, set);
            NativeMetaObject object = registry.createNativeMetaObject();
            object.setName(set.getName());
            List<NativeMetaField> fields = new ArrayList<>();
            for (int f = 0; f < set.getFieldCount(); f++)
            {
                PxoDataProperty property = set.getField(f);
                fields.add(createField(object, property.getName(), property.getDataType().getExternalName(), property.getLength(),
                    property.getScale(), keys.indexOf(property.getName()), property.isNullable(), property.isValidForCreate(),
                    property.isValidForUpdate()));
            }
            object.setFields(fields);
            objects.add(object);
        }
        registry.addMetaObjects(objects);
        ArrayList<com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage> packages = new ArrayList<>();
        packages.add(registry);
        setPackages(packages);
    }

    /** The key properties of the set's entity type, from the service's EDM. */
    private static List<String> keyNames(Dynamics365Session session, ODataMetadataSet set)
    {
        if (!set.isOData2())
            return session.getEdm(set.getServiceUrl()).getEntityType(set.getTypeName()).getKeyPredicateNames();
        try
        {
            return set.getEntitySet(session).getEntityType().getKeyPropertyNames();
        }
        catch (EdmException e)
        {
            throw ErrorFactory.create(session.logBuilder, e, 9503);
        }
    }

    /** The kind of Dynamics 365 service (CRM, ERP, BC), known once the metadata is loaded. */
    @Override
    public String getDatabaseVersion()
    {
        return service;
    }
}

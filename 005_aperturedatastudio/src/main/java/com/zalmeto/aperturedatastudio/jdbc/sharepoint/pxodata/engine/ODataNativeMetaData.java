package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaPackageBase;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata.MetaProperty;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaData;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.ODataMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter.PxoProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The native metadata the SQL engine maps to tables: one package per OData service, one object per
 * entity set or singleton, one field per property, taken from the part's OData metadata. Fields
 * carry the EDM type name as their native type.
 */
public class ODataNativeMetaData extends ServiceNativeAdapter {

    public ODataNativeMetaData(MetaDatabase database, DriverApiBase factory, ConnectionOptions configOptions) {
        super(database, factory, configOptions);
    }

    @Override
    protected void initializeNativeMetaData(RestSession session) {
        ODataMetaData model = ((ODataSqlSession) session).getModel();
        ArrayList<MetaPackage> packages = new ArrayList<>();
        for (int p = 0; p < model.getPackageCount(); p++) {
            MetaPackageBase odataPackage = model.getPackage(p);
            MetaObjectRegistry registry = createNativePackage();
            registry.setName(odataPackage.getName());
            registry.setDefault(odataPackage.isDefault());
            List<NativeMetaObject> objects = new ArrayList<>();
            for (int o = 0; o < odataPackage.getObjectCount(); o++) {
                ODataMetaObject odataObject = (ODataMetaObject) odataPackage.getMetaObject(o);
                NativeMetaObject object = registry.createNativeMetaObject();
                object.setName(odataObject.getName());
                List<NativeMetaField> fields = new ArrayList<>();
                for (int f = 0; f < odataObject.getFieldCount(); f++) {
                    MetaProperty property = odataObject.getField(f);
                    if (property instanceof PxoProperty) {
                        fields.add(field(object, (PxoProperty) property));
                    }
                }
                object.setFields(fields);
                objects.add(object);
            }
            registry.addMetaObjects(objects);
            packages.add(registry);
        }
        setPackages(packages);
    }

    private NativeMetaField field(NativeMetaObject object, PxoProperty property) {
        return createField(object, property.getName(), property.getDataType().getTypeName(), property.getColumnSize(), property.getScale(),
            property.getKeyPosition(), property.isNullable(), property.isInsertable(), property.isUpdatable());
    }
}

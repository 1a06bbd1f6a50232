package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.engine;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.PackageMeta;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataPackage;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataProperty;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter.ODataSchema;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The native metadata the SQL engine maps to tables: one package per service, one object per
 * entity set, one field per primitive property, the fields of a complex property flattened under
 * its name (Address_Street), taken from the part's OData metadata. Fields carry the EDM type name
 * as their native type.
 */
public class ODataNativeMetaData extends ServiceNativeAdapter {

    public ODataNativeMetaData(MetaDatabase database, DriverApiBase factory, ConnectionOptions configOptions) {
        super(database, factory, configOptions);
    }

    @Override
    protected void initializeNativeMetaData(RestSession session) {
        ArrayList<MetaPackage> packages = new ArrayList<>();
        for (PackageMeta packageMeta : ((ODataSqlSession) session).getModel().getPackages()) {
            MetaObjectRegistry registry = createNativePackage();
            registry.setName(packageMeta.getName());
            registry.setDefault(packageMeta.isDefault());
            List<NativeMetaObject> objects = new ArrayList<>();
            for (ODataSchema schema : ((ODataPackage) packageMeta).getSchemas()) {
                NativeMetaObject object = registry.createNativeMetaObject();
                object.setName(schema.getName());
                List<NativeMetaField> fields = new ArrayList<>();
                for (Map.Entry<List<String>, ODataProperty> leaf : schema.getLeafProperties().entrySet()) {
                    fields.add(field(object, String.join("_", leaf.getKey()), leaf.getValue()));
                }
                object.setFields(fields);
                objects.add(object);
            }
            registry.addMetaObjects(objects);
            packages.add(registry);
        }
        setPackages(packages);
    }

    /** The field of a property: its size is the EDM MaxLength (a decimal's Precision), else that of its type. */
    private static NativeMetaField field(NativeMetaObject object, String name, ODataProperty property) {
        String type = "Edm." + property.getInternalType().getEdmName();
        BaseColumnType columnType = ODataSqlTypes.INSTANCE.getTypeByExternalNativeName(type);
        Integer size = property.getInternalType().getSqlType() == Types.DECIMAL ? property.getPrecision() : property.getMaxLength();
        NativeMetaField field = new NativeMetaField(object, name, type, size != null ? size : columnType.getJDBCPrecision(),
            property.getScale() != null ? property.getScale() : columnType.getJDBCScale());
        field.setNullable(property.isNullable());
        return field;
    }
}

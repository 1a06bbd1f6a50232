package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.engine;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.NativePackage;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.QueryMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The native metadata the SQL engine maps to tables: one package per package of the part's loaded
 * REST metadata, one object per table, one field per column. The columns of a structure field
 * (such as Jira's "fields") are the table's columns too; list and map fields are left out. Fields
 * carry the part's type name as their native type.
 */
public class RestNativeMetaData extends ServiceNativeAdapter {

    public RestNativeMetaData(com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase database, DriverApiBase factory,
                              ConnectionOptions configOptions) {
        super(database, factory, configOptions);
    }

    /** The columns of a table, by the leaf name of their column path, the first of a name only. */
    static Map<String, Column> columns(ComplexNode node, Map<String, Column> columns) {
        for (FieldNode field : node.getFields()) {
            if (field instanceof Column) {
                columns.putIfAbsent(((Column) field).getColumnPath().getLeafName(), (Column) field);
            } else if (field instanceof ComplexNode && !field.isCollection()) {
                columns(((ComplexNode) field), columns);
            }
        }
        return columns;
    }

    @Override
    protected void initializeNativeMetaData(RestSession session) {
        MetaDatabase model = ((RestSqlSession) session).getModel();
        ArrayList<MetaPackage> packages = new ArrayList<>();
        for (int p = 0; p < model.getPackageCount(); p++) {
            NativePackage restPackage = model.getPackage(p);
            MetaObjectRegistry registry = createNativePackage();
            registry.setName(restPackage.getName());
            registry.setDefault(p == 0);
            List<NativeMetaObject> objects = new ArrayList<>();
            for (int t = 0; t < restPackage.getTableCount(); t++) {
                QueryMetadata table = restPackage.getTable(t);
                NativeMetaObject object = registry.createNativeMetaObject();
                object.setName(table.getName());
                List<NativeMetaField> fields = new ArrayList<>();
                for (Map.Entry<String, Column> column : columns(table, new LinkedHashMap<>()).entrySet()) {
                    fields.add(field(object, column.getKey(), column.getValue()));
                }
                object.setFields(fields);
                objects.add(object);
            }
            registry.addMetaObjects(objects);
            packages.add(registry);
        }
        setPackages(packages);
    }

    private NativeMetaField field(NativeMetaObject object, String name, Column column) {
        Integer length = column.getDefinedLength();
        Integer scale = column.getDefinedScale();
        return createField(object, name, column.getTypeName(), length == null ? 0 : length, scale == null ? 0 : scale,
            column.getKeyIndex(), column.isNullable(), column.isInsertable(), column.isUpdatable());
    }
}

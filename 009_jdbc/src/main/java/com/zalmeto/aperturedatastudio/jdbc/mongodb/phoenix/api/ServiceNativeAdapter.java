package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * The native metadata of a service whose tables a driver of its own reads: packages are
 * MetaObjectRegistry instances, the metadata is of version 1, and there is no row id column and no
 * database version unless a subclass knows one.
 */
public abstract class ServiceNativeAdapter extends AbstractNativeAdapter {

    protected ServiceNativeAdapter(MetaDatabase database, DriverApiBase factory, ConnectionOptions configOptions) {
        super(database, factory, configOptions);
    }

    @Override
    protected MetaObjectRegistry createNativePackage() {
        return new MetaObjectRegistry(this);
    }

    /**
     * A field of the object with the native type of that external name in the driver's type
     * factory; a size of 0 or less is the JDBC precision of that type.
     */
    protected NativeMetaField createField(NativeMetaObject object, String name, String type, long size, int scale, int keyOrdinal,
                                          boolean nullable, boolean createable, boolean updateable) {
        NativeMetaField field = new NativeMetaField(object, name, type,
            size > 0 ? size : getFactory().getTypeFactory().getTypeByExternalNativeName(type).getTypeTemplate().getJDBCPrecision(), scale);
        field.setPrimaryKeyOrdinal(keyOrdinal);
        field.setNullable(nullable);
        field.setCreateable(createable);
        field.setUpdateable(updateable);
        return field;
    }

    @Override
    public int getExpectedVersion() {
        return 1;
    }

    @Override
    public String getRowIdColumnName() {
        return null;
    }

    @Override
    public String getDatabaseVersion() {
        return null;
    }
}

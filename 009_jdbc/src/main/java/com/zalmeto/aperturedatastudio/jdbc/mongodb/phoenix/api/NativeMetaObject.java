package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ComplexKind;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaComplexField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ParsedRequest;

import java.util.List;

/**
 * The class extends {@link MetaObject} to create native fields and expose the adapter factory.
 */
public class NativeMetaObject extends MetaObject {

    protected final DriverApiBase factory;

    /**
     * Create an instance with the specified parent.
     * @param parent - the parent MetaObjectRegistry instance.
     */
    public NativeMetaObject(MetaObjectRegistry parent) {
        super(parent);
        // The factory is fixed from the parent registry at construction, so all fields of this
        // object share it.
        this.factory = parent.getFactory();
    }

    /**
     * {@inheritDoc}
     * @return a new native field instance.
     */
    @Override
    public NativeMetaField createNativeMetaField(MetaItem parent, String key) {
        // The key is used as the external native type name of the new field.
        return new NativeMetaField(parent, key);
    }

    /**
     * {@inheritDoc}
     * @return a new complex field instance.
     */
    @Override
    public MetaComplexField createNativeMetaComplexField(MetaItem parent, ComplexKind kind,
            int meta) {
        return new MetaComplexField(parent, kind, meta);
    }

    /**
     * Get the factory that created the adapter.
     * @return the factory instance.
     */
    public DriverApiBase getFactory() {
        return this.factory;
    }

    /**
     * Get the singular name of the object. This implementation returns the name.
     * @return the singular version of the name.
     */
    public String getSingularName() {
        return getName();
    }

    /**
     * Get the paging structure associated with the object type.
     * @return the paging information, or {@code null} if the object is not paged.
     */
    @SuppressWarnings("static-method")
    public PagingInfo getPagingInfo() {
        return null;
    }

    /**
     * Get the maximum number of items per page for the object.
     * @return the maximum size of the page, or 0 if the object is not paged.
     * @see PagingInfo#getMaximumPageSize()
     */
    public int getMaximumPageSize() {
        // getPagingInfo is called twice, so an override must return the same non-null result on
        // both calls.
        return getPagingInfo() == null ? 0 : getPagingInfo().getMaximumPageSize();
    }

    /**
     * Get an array of all possible paths for the object.
     * @return the possible paths, or null for none.
     */
    @SuppressWarnings("static-method")
    public ParsedRequest[] getPaths() {
        return null;
    }

    /**
     * Get a list of all possible path keys for the object.
     * @return the possible path keys, or null for none.
     */
    @SuppressWarnings("static-method")
    public List<String> getPathKeys() {
        return null;
    }

}

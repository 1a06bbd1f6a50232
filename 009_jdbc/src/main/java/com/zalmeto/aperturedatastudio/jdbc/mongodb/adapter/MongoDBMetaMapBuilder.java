package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMapBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaObjectStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractMetaField;

/**
 * A builder of the metadata map that hides MongoDB objects, fields
 * and packages which are not visible.
 * 
 */
class MongoDBMetaMapBuilder extends MetaMapBuilder
{
	private static String footprint=
		"$Revision$";
	

    /**
     * Instantiates a new mongo db meta map builder.
     *
     * @param api the driver api source
     */
    public MongoDBMetaMapBuilder(DriverApiBase api)
    {
        super(api);
    }

	/**
	 * The cast is unconditional, so every object this builder sees must be a MongoDBMetaObject or
	 * a ClassCastException is thrown.
	 */
	@Override
	protected boolean hideObject(MetaObject metaObject)
	{
		return !((MongoDBMetaObject)metaObject).isVisible();
	}

	/**
	 * Fields that are not MongoDBMetaField use the base class rule; only MongoDB fields carry
	 * their own visibility.
	 */
	@Override
	protected boolean hideField(AbstractMetaField field)
	{
		if(field instanceof MongoDBMetaField)
		{
			return !((MongoDBMetaField)field).isVisible();
		}
		return super.hideField(field);
	}

	/**
	 * The same unconditional cast applies here: every package must be a MongoDBMetaPackage.
	 */
	@Override
	protected boolean hidePackage(MetaObjectStore metaObjectStore)
	{
		return !((MongoDBMetaPackage)metaObjectStore).isVisible();
	}
}

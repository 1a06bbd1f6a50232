/*
 * Normalizes the native fetch-size connection option so that values of 1 or less become 2.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;

class MongoDBNativeFetchSizeValidator implements PropertyNormalizer
{
	/**
	 * Holds no state, so this single instance can be shared.
	 */
	static final MongoDBNativeFetchSizeValidator INSTANCE= new MongoDBNativeFetchSizeValidator();

	@Override
	public void normalize(FactoryAPI fact, PropertyContext ctxt, ConnectionOptions opts)
	{
		// The value is read under the name given by the context, and is left as it is when absent
		// or above 1. For example, 0 or -4 become 2, while 3 is kept.
		Integer v= opts.getInteger(ctxt.getName());
		
		// values of 1 or less are raised to 2
		if( v != null && v.intValue() <= 1 ) {
			try {
				opts.set( "NativeFetchSize", 2 );
			} catch( PropertyTypeException ex ) {
				// A failure to set the property is rethrown through the driver's exception
				// factory.
				throw ExceptionFactory.propertyTypeException(ex);
			}
		}
	}
}

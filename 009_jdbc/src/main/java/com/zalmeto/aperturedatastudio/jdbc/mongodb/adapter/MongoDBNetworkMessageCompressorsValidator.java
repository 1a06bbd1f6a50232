/*
 * Normalizes and validates the NetworkMessageCompressors option, a comma-separated list of
 * compressor names. normalize replaces an empty or missing value with "none". validate turns each
 * trimmed name into a compressor id with CompressedMessage and rejects unknown names, repeated
 * ids, and id 0 combined with any other id.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.ddtek.portal.api.FactoryAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyNormalizer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.PropertyTypeException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol.CompressedMessage;

import java.util.HashSet;

class MongoDBNetworkMessageCompressorsValidator implements PropertyNormalizer
{
	static final MongoDBNetworkMessageCompressorsValidator INSTANCE= new MongoDBNetworkMessageCompressorsValidator();

	@Override
	public void normalize(FactoryAPI fact, PropertyContext ctxt, ConnectionOptions opts)
	{
		String v= opts.getString("NetworkMessageCompressors");
		// An empty string is treated the same as a missing value.
		if( StringUtils.isEmpty(v) ) {
			try {
				opts.set("NetworkMessageCompressors", "none");
			} catch( PropertyTypeException ex ) {
				throw ExceptionFactory.propertyTypeException(ex);
			}
		}
	}
	
	@Override
	public void validate(FactoryAPI fact, PropertyContext ctxt, ConnectionOptions opts)
	{
		String value= opts.getString("NetworkMessageCompressors");
		// An empty value is accepted with no checks.
		if(value.length() == 0) {
			return;
		}
		String[] values= value.split(",");
		HashSet codeset= new HashSet();
		for(String itemname : values ) {
			itemname = itemname.trim();
			// Surrounding spaces are removed before the lookup, so "a , b" is read as "a" and "b".
			byte id= CompressedMessage.idFromName(itemname);
			if(id == -1) {
				throw ExceptionFactory.newException(10236, new Object[]{ itemname });
			}
			// Duplicates are detected by id rather than by name, so two names that map to one id
			// also fail.
			if(codeset.contains(id)) {
				throw ExceptionFactory.newException(10237, new Object[]{ itemname });
			}
			codeset.add(id);
		}
		// The cast makes the boxed Byte match the stored ids, which are boxed as Byte as well.
		if(codeset.contains((byte)0)) {
			if(codeset.size() > 1) {
				throw ExceptionFactory.newException(10238);
			}
		}
	}
}

/*
 * Binds the inherited REST configuration loading to a given REST database, adding no behaviour of
 * its own.
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestLoader;

/**
 * AutoREST configuration loader for a REST database.
 */
public class AutoRESTConfigLoader extends RestLoader
{	
	protected AutoRESTConfigLoader(RestDatabase database)
	{
		super(database);
	}
}

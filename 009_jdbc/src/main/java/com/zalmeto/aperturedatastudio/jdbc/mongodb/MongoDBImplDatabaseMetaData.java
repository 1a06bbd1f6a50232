/*
 * Supplies MongoDB connections with metadata that reports no support for catalogs or schemas: the
 * constructor lets PhoenixMetaData set up from the connection first, then overrides both flags.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc.BasePhoenixConnection;

import java.sql.SQLException;

class MongoDBImplDatabaseMetaData extends PhoenixMetaData
{
	private static String footprint="$Revision$";

	public MongoDBImplDatabaseMetaData (BasePhoenixConnection connection)
					 throws SQLException
	{
		super(connection);
		supportsCatalogs = Boolean.FALSE;
      supportsSchemas = Boolean.FALSE;
	}
}

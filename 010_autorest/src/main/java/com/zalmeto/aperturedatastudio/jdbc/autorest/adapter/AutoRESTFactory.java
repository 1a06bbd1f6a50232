/*
 * Ties the AutoREST driver into the REST adapter layer. Each session it creates is an
 * AutoRESTSession, and each metadata object is an AutoRESTMetaData; both receive this factory back
 * as their driver context. Type mapping uses the default type factory. The driver's procedures and
 * domains come from AutoRESTFunctions.register().
 */
package com.zalmeto.aperturedatastudio.jdbc.autorest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io.IoSettings;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata.NativeMetaData;
import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.jdbc.autorest.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.RestActionMapper;
import com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.adapter.TypeFactory;

import java.util.List;

/**
 * AutoREST driver factory, creating the sessions and metadata for AutoREST
 * connections.
 */
public class AutoRESTFactory extends RestActionMapper
{
	/**
	 * Creates the factory for the AutoREST driver.
	 */
	public AutoRESTFactory()
	{
		super("AutoREST");
	}

	@Override
	public ConnectionContext createSession(IoSettings ios, ConnectionOptions java, ConnectionOptions native2, MetaSource source)
	{
		// The factory passes itself as the session's driver context, and both option sets and the
		// source are forwarded unchanged.
		return new AutoRESTSession(this, ios, java, native2, source);
	}

	@Override
	public QueryVisitor createQueryExpressionVisitorClass(ConnectionContext session)
	{
		throw new UnsupportedOperationException("AutoRESTFactory.createQueryExpressionVisitorClass(PhoenixSession)");
	}

	@Override
	public NativeMetaData createNativeMetaData(MetaSource source, ConnectionOptions native2)
	{
		return new AutoRESTMetaData(source, this, native2);
	}

	@Override
	public boolean allowUsersToShareConfig()
	{
		return true;
	}

	@Override
	public String getVersion()
	{
		// Reported as the driver version string; AutoRESTMetaData.getExpectedVersion also returns
		// 1.
		return "1";
	}

	/**
	 * Returns the data type factory for the driver.
	 *
	 * @return the data type factory
	 */
	@Override
	public TypeFactory getTypeFactory()
	{
		return TypeFactory.DEFAULT;
	}

	@Override
	public List<String> getDriverProcedures()
	{
		// Each call builds a fresh list of DDL statements, so a caller may modify it without
		// affecting later calls.
		return AutoRESTFunctions.register();
	}
}

/*
 * Builds the metadata package on top of the generic OData one. It records the database version
 * that the metadata reports at construction, and chooses the metadata enricher from the session's
 * service.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataMetaPackage;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;

public class Dynamics365MetaPackage extends ODataMetaPackage {

	static final String PACKAGE_NAME = "DYNAMICS365";

	final String databaseVersion;

	public Dynamics365MetaPackage(Dynamics365MetaData metaData) {

		super(metaData);

		this.databaseVersion = metaData.getDatabaseVersion();
	}

	/**
	 * The session is cast to Dynamics365Session, so any other session type fails with
	 * ClassCastException. The returned enricher depends on the service: a new one for CRM and ERP,
	 * and a shared one otherwise.
	 */
	@Override
	public MetaDataEnricher createMetaDataEnricher(ODataSession oDataSession) {	
		return ((Dynamics365Session) oDataSession).getDynamics365Service().getMetaDataEnricher();
	}

}

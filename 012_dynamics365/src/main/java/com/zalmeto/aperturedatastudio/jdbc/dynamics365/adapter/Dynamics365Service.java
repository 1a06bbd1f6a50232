/*
 * Identifies which service a metadata namespace belongs to, and picks the metadata enricher for
 * that service.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.DefaultMetaDataEnricher;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.MetaDataEnricher;

public enum Dynamics365Service {

	CRM("Microsoft.Dynamics.CRM"),
	ERP("Microsoft.Dynamics.DataEntities"),
	BC("Microsoft.NAV"),
	INVALID("invalid");

	private String namespace;

	private Dynamics365Service(final String namespace) {		
		this.namespace = namespace;
	}

	/**
	 * Compares the input case-insensitively with each constant's namespace, in declaration order.
	 * A null or unknown namespace matches none of them and yields INVALID, as does "invalid"
	 * itself.
	 */
	public static Dynamics365Service parse(final String namespace) {		
		for (final Dynamics365Service service : Dynamics365Service.values()) {
			if(service.namespace.equalsIgnoreCase(namespace))
				return service;
		}		
		return INVALID;
	}

	public String getNameSpace() {		
		return namespace;
	}

	/**
	 * CRM and ERP get a new enricher on every call, while BC and INVALID share
	 * DefaultMetaDataEnricher.INSTANCE.
	 */
	public MetaDataEnricher getMetaDataEnricher() {

		if (this == CRM)
			return new Dynamics365MetaDataEnricherCRM();

		if (this == ERP)
			return new Dynamics365MetaDataEnricherERP();

		return DefaultMetaDataEnricher.INSTANCE;
	}

}

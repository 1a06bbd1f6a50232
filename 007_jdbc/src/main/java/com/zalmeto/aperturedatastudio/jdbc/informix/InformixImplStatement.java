package com.zalmeto.aperturedatastudio.jdbc.informix;

/**
 * A statement of an {@link InformixImplConnection}, the base of {@link InformixStatement}: it holds the
 * values bound to its parameters, which the requests send with SQ_BIND.
 */
public class InformixImplStatement {
	final InformixImplConnection connection;
	Object[] parameters = new Object[0];

	public InformixImplStatement(InformixImplConnection connection) {
		this.connection = connection;
	}

	public Object[] getParameters() {
		return parameters;
	}
}

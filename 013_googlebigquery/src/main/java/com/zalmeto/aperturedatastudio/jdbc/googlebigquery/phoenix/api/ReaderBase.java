package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.ReaderInput;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query.QueryRequest;

/**
 * Base of the readers that turn a response stream into data for a query.
 */
public abstract class ReaderBase {
	protected final QueryRequest request;
	protected final ConnectionConfig config;
	protected final SessionContext sessionContext;
	protected final LogBuilder logger;
	protected int readerInitCount;

	public ReaderBase(QueryRequest request, ConnectionConfig config, SessionContext sessionContext) {
		this.request = request;
		this.config = config;
		this.sessionContext = sessionContext;
		this.logger = config == null ? new LogBuilder(getClass().getName()) : config.getLogBuilder();
	}

	/**
	 * Points the reader at a new input.
	 */
	public abstract void setReaderInitialState(ReaderInput readerInput);
}

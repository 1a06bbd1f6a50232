package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import org.apache.http.protocol.HttpContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.IdGenerator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.WebServiceCounters;

/**
 * Base for one remote call. It captures the session's logger, driver, options and authenticator at
 * construction and keeps per-call web service counters; session-wide totals are not available
 * here.
 */
public abstract class AbstractCall implements WebServiceCounters {

	private final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth.Authenticator authenticationModel;
	private final long serialId;    // A unique serial ID that identifies this call
	private long lastCallTime;      // The time recorded by the last recordCallTime invocation
	/**
	 * String form of the session options at the time this call was created.
	 */
	private final String optionsString;
	protected final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger logBuilder;

	private final AbstractDriver factory;

	public abstract void initialize(AbstractPhoenixSession session);

	public abstract void finish(AbstractPhoenixSession session);

	/**
	 * Hook invoked before execution; returns null by default.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public Tag beforeExecute(AbstractPhoenixSession available, ResultMarker request)
	{
		return null;
	}

	/**
	 * Hook invoked after execution; returns null by default.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public Tag afterExecute(AbstractPhoenixSession available, ResultMarker request)
	{
		return null;
	}

	/**
	 * Hook invoked on an execution error; returns null by default.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public Tag onError(AbstractPhoenixSession available, ResultMarker request)
	{
		return null;
	}

	/**
	 * Hook invoked before a retry; returns null by default.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public Tag onRetry(AbstractPhoenixSession available, ResultMarker request)
	{
		return null;
	}

	public AbstractCall(AbstractPhoenixSession fromSession)
	{
		this.logBuilder = fromSession.getLogBuilder();
		this.factory = fromSession.getFactory();
		// Captured once, so later option changes on the session do not show in getOptionsString.
		this.optionsString = fromSession.getOptions().toOptionsString();
		this.authenticationModel = fromSession.getAuthenticationModel();
		// Registers this call as the session's remote session before the serial id is assigned.
		fromSession.remoteSession = this;
		// The increment happens under the class monitor; the first call gets the seed plus one.
		synchronized (AbstractCall.class)
		{
			this.serialId = ++idCounter;
		}
	}

	/**
	 * Returns an HTTP context to be used during the call.
	 *
	 * @return  The context, or null if not required.
	 */
	public HttpContext createHttpContext()
	{
		return null;
	}

	public AbstractDriver getFactory()
	{
		return factory;
	}

	public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger getLogBuilder()
	{
		return logBuilder;
	}

	public String getOptionsString()
	{
		return optionsString;
	}

	/**
	 * Records the current time as the call time.
	 *
	 * @return  The time of this invocation.
	 */
	final long recordCallTime()
	{
		return lastCallTime = System.currentTimeMillis();
	}

	/**
	 * Zero until recordCallTime is first called.
	 */
	final long getLastCallTime()
	{
		return lastCallTime;
	}


	/**
	 * Seeded once per class load from IdGenerator rather than from zero.
	 */
	private static long idCounter = IdGenerator.nextLong();
	/**
	 * Returns the creation serial ID
	 *
	 * @return the serial ID
	 */
	public long getSerialId()
	{
		return serialId;
	}


	private int  webServiceCallCount        = 0;
	private long webServiceFetchCount       = 0;
	private int  webServiceOrderByCount     = 0;
	private int  webServiceSkipCount        = 0;
	private int  webServiceLimitCount       = 0;

	@Override
	public int getWebServiceCallCount() {
		return this.webServiceCallCount;
	}

	@Override
	public void incrementWebServiceCallCount(boolean incrementIsInternalToGetSize) {
		// The flag is not used here; every invocation adds one.
		this.webServiceCallCount++;
	}

	@Override
	public void setWebServiceCallCount(int webServiceCallCount) {
		this.webServiceCallCount = webServiceCallCount;
	}

	@Override
	public int getTotalWebServiceCallCount() {
		// Totals belong to the session, so a call always throws here.
		throw new UnsupportedOperationException("\"Total\" methods only applicable at Session level");
	}

	@Override
	public int getTotalRestCallCount() {
		throw new UnsupportedOperationException("\"Total\" methods only applicable at Session level");
	}

	@Override
	public long getWebServiceFetchCount() {
		return webServiceFetchCount;
	}

	@Override
	public void addWebServiceFetchCount(int fetchCount) {
		// Takes an int but accumulates into a long, so the total can pass Integer.MAX_VALUE.
		this.webServiceFetchCount += fetchCount;
	}

	@Override
	public void setWebServiceFetchCount(long webServiceFetchCount) {
		this.webServiceFetchCount = webServiceFetchCount;
	}

	@Override
	public int getWebServiceOrderByCount() {
		return webServiceOrderByCount;
	}

	@Override
	public void incrementWebServiceOrderByCount() {
		this.webServiceOrderByCount++;
	}

	@Override
	public void decrementWebServiceOrderByCount() {
		// No lower bound is enforced; the count can go below zero.
		this.webServiceOrderByCount--;
	}

	@Override
	public void setWebServiceOrderByCount(int webServiceOrderByCount) {
		this.webServiceOrderByCount = webServiceOrderByCount;
	}

	@Override
	public int getWebServiceSkipCount() {
		return webServiceSkipCount;
	}

	@Override
	public void incrementWebServiceSkipCount() {
		this.webServiceSkipCount++;
	}

	@Override
	public void decrementWebServiceSkipCount() {
		this.webServiceSkipCount--;
	}

	@Override
	public void setWebServiceSkipCount(int webServiceSkipCount) {
		this.webServiceSkipCount = webServiceSkipCount;
	}

	@Override
	public int getWebServiceLimitCount() {
		return webServiceLimitCount;
	}

	@Override
	public void incrementWebServiceLimitCount() {
		this.webServiceLimitCount++;
	}

	@Override
	public void decrementWebServiceLimitCount() {
		this.webServiceLimitCount--;
	}

	@Override
	public void setWebServiceLimitCount(int webServiceLimitCount) {
		this.webServiceLimitCount = webServiceLimitCount;
	}

	public Authenticator getAuthenticationModel()
	{
		return authenticationModel;
	}
}

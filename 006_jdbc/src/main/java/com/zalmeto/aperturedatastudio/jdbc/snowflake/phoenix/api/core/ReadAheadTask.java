/*
 * Sends one HTTP GET for a paged result, meant for a background thread, and keeps the outcome for
 * later pickup. run optionally renames the worker thread, calls execute, then restores the name
 * and charges the thread's CPU time to the owner session. execute is synchronized and checks the
 * volatile done flag, so the request is sent at most once per task. Either the ResultResponse or
 * the caught exception is stored, and callers read them through getResponse and getException once
 * done is set.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.AsyncContext;

import java.net.URI;

/**
 * Represents a read-ahead request, meant to be run in a background thread.
 */
public class ReadAheadTask implements java.lang.Runnable {
	protected final AbstractPhoenixSession session;
	protected final PagedResultReader resultSet;

	protected HttpRequestBase request;
	protected final BodyFormat handler;
	protected ResultResponse response;

	protected Exception error;
	protected volatile boolean done;
	private final int delay;

	public ReadAheadTask(AbstractPhoenixSession session, PagedResultReader resultSet, HttpGet request, BodyFormat handler) {
		this.session = session;
		this.resultSet = resultSet;
		this.request = request;
		this.handler = handler;
		this.done = false;
		this.response = null;
		this.error = null;
		
		// When positive, execute sleeps for this value before sending the request.
		delay = session.getOptions().getInteger("DebugPageLatency");
	}
	
	protected ReadAheadTask(AbstractPhoenixSession session, PagedResultReader resultSet) {
		this(session, resultSet, null, null);
	}

	// Whether run() tags the worker thread's name while executing
	private boolean renameThread = true;

	public PagedResultReader getResultSet() {
		return resultSet;
	}

	public void disableThreadRename() {
		this.renameThread = false;
	}

	@Override
	public final void run() {
		if(done)  {
			return;
		}

		long startCPUTime = AsyncContext.ThreadTimer.getCurrentThreadCpuTime();

		String priorThreadName = null;

		// With renaming disabled priorThreadName stays null, so the finally block neither restores
		// a name nor records CPU time.
		if(renameThread) {
			priorThreadName = Thread.currentThread().getName();
			Thread.currentThread().setName(priorThreadName + "-readahead-" + session.getFactory().getDriver().toLowerCase());
		}

		try {
			execute();
		} finally {
			if(priorThreadName != null) {
				Thread.currentThread().setName(priorThreadName);
		
				long dBoolTime = AsyncContext.ThreadTimer.getCurrentThreadCpuTime() - startCPUTime;
				//count this as session CPU time.
				session.getOwnerSession().addCounter(1, dBoolTime);
			}
		}
	}

	/**
	 * Perform the actual fetch of data using the configured options.
	 */
	protected synchronized void execute() {
		if(done) {
			return;
		}

		//simulation of latency
		if(delay>0)  {
			PhoenixDriver.sleepFully(delay);
		}

		try {
			// A closed result set skips the request; done is still set, leaving both response and
			// error null.
			if(!resultSet.isClosed()) {
				// The request is cast to HttpGet, so one supplied through setRequest must be an
				// HttpGet; otherwise the cast exception is stored in error.
				response = session.doREST((HttpGet) request, handler, "");
			}
		} catch(Exception ex) {
			error = ex;
		}

		// Written last, so a thread that reads done as true through this volatile field also sees
		// response and error.
		done = true;
	}

	public URI getURI() {
		return request.getURI();
	}

	public ResultResponse getResponse() {
		return response;
	}

	public Exception getException() {
		return error;
	}

	/**
	 * Replaces the request this task executes.
	 * @param request connection request object
	 */
	public void setRequest(HttpRequestBase request) {
		this.request = request;
	}

	public void onPageStart(int pageNumber) {
	}

	public void onPageEnd() {
	}
}

package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 * A session that strings are written to (see {@link UtilStringStream}); the channel's reader and writer
 * share it.
 */
public interface StringSink {
	static final String revisionTag = "$Revision$";

	/** Sets the time in milliseconds an operation of the session may wait. */
	public void setTimeout(int millis);
}

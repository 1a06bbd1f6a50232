package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.PrintWriter;

/**
 * The Informix Debug class.
 * Holds a print writer; tracing does nothing.
 */

public final class UtilDebug {
	
	private static String footprint = "$Revision$";
	public PrintWriter writer;
	
	public final static void trace(String message,boolean DEBUG) {
	} //end trace
	
	public final void setWriter(PrintWriter aPrintWriter) {
		this.writer = aPrintWriter;
	} //end setWriter
} //end class

/*
 * Adds row navigation to Result: next() steps through rows, close() ends the cursor, and the other
 * methods report its state.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException2;

public interface ResultCursor extends Result {

	String footprint = "$Revision$";

	boolean next() throws ApiException2;

    void close() throws ApiException2;
   
    boolean isClosed();

    boolean isEmpty() throws ApiException2;

   	long getRowNumber() throws ApiException2;
}

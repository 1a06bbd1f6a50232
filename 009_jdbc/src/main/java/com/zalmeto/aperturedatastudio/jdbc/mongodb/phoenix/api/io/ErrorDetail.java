/*
 * Carries one error's message, state and code, set after construction, along with a fixed depth
 * and index that place it among other errors.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

/**
 * Information about the details of an error to be returned to the client
 *
 */
public class ErrorDetail {
    static String footprint = "$Revision$";

	private final int depth;
	private final int index;
	private String message;
	private String state;
	private int code;
	
	public ErrorDetail(int depth, int index) {
		this.depth = depth;
		this.index = index;
	}
	
	public ErrorDetail(int depth, ErrorDetail embeddedError) {
		// The parameter is overwritten before use: with depth 3 and an embedded error of depth 2
		// and index 5, the new index is 3*2+5=11 and the depth is 0.
		depth = depth * embeddedError.depth;
		this.depth = 0;
		this.index = depth + embeddedError.index;
		this.message = embeddedError.message;
		this.state = embeddedError.state;
		this.code = embeddedError.code;
	}
	
	public int getDepth() {
		return this.depth;
	}
	
	public int getIndex() {
		return this.index;
	}

	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public String getState() {
		return this.state;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}

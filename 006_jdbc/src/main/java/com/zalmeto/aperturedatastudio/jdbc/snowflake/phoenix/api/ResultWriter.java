package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import java.io.Writer;

/**
 * A "$call" writer of a service description: a class with a public no-argument constructor that
 * is given the execution context (to send requests and read properties) and then writes the JSON
 * object that replaces the "$call" node.
 */
public interface ResultWriter
{
	/** Binds the writer to the context it may use while writing. */
	void writeToContext(ExecutionContext context) throws Exception;

	/** Writes the result (a JSON object) to the writer. */
	void writeToWriter(Writer writer) throws Exception;
}

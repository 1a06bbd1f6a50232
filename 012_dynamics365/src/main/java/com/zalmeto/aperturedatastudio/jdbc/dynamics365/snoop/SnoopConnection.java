package com.zalmeto.aperturedatastudio.jdbc.dynamics365.snoop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A monitored connection: the traffic of its input and output streams is written, as hex and text,
 * to a SnoopScope window (or to a given printer when no window can be shown).
 */
class SnoopConnection
{
	final InputStream input;
	final OutputStream output;
	private final SnoopScope scope;
	private final java.util.function.Consumer<String> printer;
	private int lastDirection = 0;

	SnoopConnection(InputStream input, OutputStream output, SnoopScope scope, java.util.function.Consumer<String> printer)
	{
		this.input = input;
		this.output = output;
		this.scope = scope;
		this.printer = printer;
	}

	InputStream getInputStream()
	{
		return new SnoopInputStream(this);
	}

	OutputStream getOutputStream()
	{
		return new SnoopOutputStream(this);
	}

	/** Called before each read: pending output is flushed so the request reaches the peer. */
	void prepareRead() throws IOException
	{
		output.flush();
	}

	/** Writes the bytes with a header each time the direction changes (1 = sent, 2 = received). */
	synchronized void trace(int direction, byte[] bytes, int off, int len)
	{
		StringBuilder text = new StringBuilder();
		if (direction != lastDirection)
		{
			text.append(direction == 1 ? "\r\n>>> SENT\r\n" : "\r\n<<< RECEIVED\r\n");
			lastDirection = direction;
		}
		for (int i = off; i < off + len; i++)
		{
			char c = (char) (bytes[i] & 0xff);
			text.append(c == '\n' || c == '\r' || c == '\t' || (c >= 32 && c < 127) ? c : '.');
		}
		if (scope != null)
			scope.print(text.toString());
		if (printer != null)
			printer.accept(text.toString());
	}
}

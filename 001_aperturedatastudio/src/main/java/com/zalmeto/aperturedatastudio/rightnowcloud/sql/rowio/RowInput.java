package com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads rows written by {@link RowOutput}: id, kind and tagged values. */
public class RowInput
{
	private final DataInputStream in;

	public RowInput(byte[] data, int offset, int length)
	{
		this.in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
	}

	public int readId() throws IOException { return in.readInt(); }
	public int readKind() throws IOException { return in.readInt(); }

	/** Reads the values of a row; count is a hint, the row says how many it has. */
	public Object[] readValues(int count) throws IOException
	{
		int n = in.readInt();
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++)
			values[i] = RowOutput.readValue(in);
		return values;
	}
}

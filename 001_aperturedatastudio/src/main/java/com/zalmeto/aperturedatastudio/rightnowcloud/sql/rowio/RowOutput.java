package com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.BaseStatement;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.RowBase;

/** Writes rows of cached tables: id, kind and the values, each tagged with its type. */
public class RowOutput
{
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);
	private int rowStart;

	/** Writes the row's id and gives the length the row takes once written. */
	public int encodeRecord(RowBase row)
	{
		try
		{
			rowStart = bytes.size();
			out.writeInt(row.getId());
			return 4 + 4 + 4 + 9 * (row.getValues() == null ? 0 : row.getValues().length);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void writeKind(int kind)
	{
		try
		{
			out.writeInt(kind);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void writeRow(Object[] values, BaseStatement table)
	{
		try
		{
			out.writeInt(values == null ? 0 : values.length);
			if (values != null)
				for (Object v : values)
					writeValue(out, v);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Ends the row; the next row starts here. */
	public void endRow()
	{
		rowStart = bytes.size();
	}

	public byte[] toByteArray()
	{
		return bytes.toByteArray();
	}

	static void writeValue(DataOutputStream out, Object v) throws IOException
	{
		if (v == null)
			out.writeByte(0);
		else if (v instanceof Integer)
		{
			out.writeByte(10);
			out.writeInt((Integer) v);
		}
		else if (v instanceof Long || v instanceof Short || v instanceof Byte)
		{
			out.writeByte(1);
			out.writeLong(((Number) v).longValue());
		}
		else if (v instanceof Double || v instanceof Float)
		{
			out.writeByte(2);
			out.writeDouble(((Number) v).doubleValue());
		}
		else if (v instanceof Boolean)
		{
			out.writeByte(3);
			out.writeBoolean((Boolean) v);
		}
		else if (v instanceof BigDecimal)
		{
			out.writeByte(4);
			out.writeUTF(v.toString());
		}
		else if (v instanceof java.util.Date)
		{
			out.writeByte(v instanceof java.sql.Date ? 5 : v instanceof java.sql.Time ? 6 : 7);
			out.writeLong(((java.util.Date) v).getTime());
		}
		else if (v instanceof byte[])
		{
			out.writeByte(9);
			out.writeInt(((byte[]) v).length);
			out.write((byte[]) v);
		}
		else
		{
			out.writeByte(8);
			byte[] text = v.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(text.length);
			out.write(text);
		}
	}

	static Object readValue(DataInputStream in) throws IOException
	{
		switch (in.readByte())
		{
			case 0: return null;
			case 1: return in.readLong();
			case 2: return in.readDouble();
			case 3: return in.readBoolean();
			case 4: return new BigDecimal(in.readUTF());
			case 5: return new java.sql.Date(in.readLong());
			case 6: return new java.sql.Time(in.readLong());
			case 7: return new java.sql.Timestamp(in.readLong());
			case 9:
			{
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return b;
			}
			case 10: return in.readInt();
			default:
			{
				byte[] b = new byte[in.readInt()];
				in.readFully(b);
				return new String(b, StandardCharsets.UTF_8);
			}
		}
	}
}

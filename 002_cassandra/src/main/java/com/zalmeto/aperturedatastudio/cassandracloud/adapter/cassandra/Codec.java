package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Base of the value codecs. The protocol versions name the same operations differently, so each
 * family of names falls back on the others:
 * <ul>
 * <li>a value from the frame: read / decode / readFrame of a connection task, ending at format for
 * the composite formatters, which read their value as text;</li>
 * <li>an element of a collection buffer: read / readElement / decode of a ProtocolValue;</li>
 * <li>a CQL literal: appendTo / appendValue / appendLiteral, ending at the value read;</li>
 * <li>equality: valuesEqual / equalValues.</li>
 * </ul>
 */
public class Codec
{
	private boolean list;
	private Boolean readsFrame;

	@SuppressWarnings("unchecked")
	public <T> T read(AbstractConnectionTask task)
	{
		return (T) decode(task);
	}

	public Object decode(AbstractConnectionTask task)
	{
		task.version = task.sourceNode;
		return readFrame(task);
	}

	public Object readFrame(ProtocolReader reader)
	{
		AbstractConnectionTask task = (AbstractConnectionTask) reader;
		return overridesRead() ? read(task) : format(task);
	}

	/**
	 * True if the class reads frame values through its own read(AbstractConnectionTask).
	 */
	private boolean overridesRead()
	{
		if (readsFrame == null)
		{
			try
			{
				readsFrame = getClass().getMethod("read", AbstractConnectionTask.class).getDeclaringClass() != Codec.class;
			}
			catch (NoSuchMethodException e)
			{
				readsFrame = false;
			}
		}
		return readsFrame;
	}

	/**
	 * The value as text, null for an absent value.
	 */
	public String format(AbstractConnectionTask task)
	{
		Object value = read(task);
		return value == null ? null : value.toString();
	}

	public Object read(ProtocolValue value)
	{
		return readElement(value);
	}

	public Object readElement(ProtocolValue value)
	{
		return decode(value);
	}

	/**
	 * Composite formatters read from the frame only; an element buffer cannot hold them.
	 */
	public Object decode(ProtocolValue value)
	{
		throw CassandraError.protocolException();
	}

	public void appendTo(AbstractConnectionTask task, StringBuilder sb)
	{
		appendValue(task, sb);
	}

	public void appendValue(AbstractConnectionTask task, StringBuilder sb)
	{
		appendLiteral(task, sb);
	}

	public void appendLiteral(AbstractConnectionTask task, StringBuilder sb)
	{
		Object value = read(task);
		sb.append(value == null ? "null" : value.toString());
	}

	public boolean valuesEqual(Object a, Object b)
	{
		return equalValues(a, b);
	}

	public boolean equalValues(Object a, Object b)
	{
		return Objects.equals(a, b);
	}

	public BigDecimal getDecimal(AbstractConnectionTask task)
	{
		return read(task);
	}

	public String getString(AbstractConnectionTask task)
	{
		return read(task);
	}

	/**
	 * Reads the type arguments that follow a type name at typeIdx and returns the index past
	 * them. A simple type has none.
	 */
	public int parse(String type, int typeIdx)
	{
		return typeIdx;
	}

	public boolean isList()
	{
		return list;
	}

	public void setList(boolean list)
	{
		this.list = list;
	}

	/**
	 * Adds a member codec; only composite types have members.
	 */
	public void addElement(Codec element)
	{
		throw new IllegalStateException(getClass().getSimpleName() + " has no members");
	}

	/**
	 * Member i (one-based) of the value; a simple type is its own only member.
	 */
	public Object getValue(AbstractConnectionTask task, int i, boolean first)
	{
		return read(task);
	}

	/**
	 * Reads member of a value spread over several columns; the first column of the group reads
	 * the whole value.
	 */
	public Object decodeGroup(AbstractConnectionTask task, int member, boolean first)
	{
		return getValue(task, member, first);
	}

	/**
	 * Reads a composite value rendered as text.
	 */
	public Object decodeComposite(AbstractConnectionTask task)
	{
		return format(task);
	}
}

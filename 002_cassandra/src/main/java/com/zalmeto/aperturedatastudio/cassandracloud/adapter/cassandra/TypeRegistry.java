package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BlobCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BooleanCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.DecimalCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.VarintCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.DoubleCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.FloatCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.InetCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.IntegerCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.LongCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.StringCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.UuidCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.AdaptiveTextFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BigEndianIntReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BlobFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BooleanFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.CollectionFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.DecimalFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.DecimalValueWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.DoubleFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.FloatFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.IntegerFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.ListFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.LongFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.MapFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.PlainTextFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.StringValueWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.TextFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.TimestampFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.TupleFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.UserTypeFormatter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.ByteCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.DateCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.IntervalCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.ShortCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4.TimeCodec;

import java.util.HashMap;

/**
 * The CQL types of one protocol version: the codec that reads each type's values and the SQL type
 * descriptor each type maps to. Names are looked up case-insensitively.
 */
public class TypeRegistry
{
	/**
	 * CQL type names in the order of the TypeDescriptor codes 1 to 25.
	 */
	static final String[] TYPE_NAMES = {
		"ascii", "bigint", "blob", "boolean", "counter", "decimal", "double", "float", "inet", "int",
		"timestamp", "timeuuid", "uuid", "varchar", "varint", "list", "map", "set", "tuple", "udt",
		"date", "time", "smallint", "tinyint", "duration" };

	private final int protocolVersion;
	private final HashMap<String,Codec> codecs = new HashMap<>();
	private final HashMap<String,TypeDescriptor> types = new HashMap<>();

	public TypeRegistry(int protocolVersion, CassandraConnectionProperties properties)
	{
		this.protocolVersion = protocolVersion;
		for (int i = 0; i < TYPE_NAMES.length; i++)
			types.put(TYPE_NAMES[i], new TypeDescriptor(TYPE_NAMES[i], i + 1, properties));
		types.put("text", types.get("varchar"));
		if (protocolVersion == 2)
		{
			register(StringCodec.instance, "ascii", "text", "varchar");
			register(LongCodec.INSTANCE, "bigint", "counter");
			register(BlobCodec.INSTANCE, "blob");
			register(BooleanCodec.INSTANCE, "boolean");
			register(DecimalCodec.INSTANCE, "decimal");
			register(DoubleCodec.INSTANCE, "double");
			register(FloatCodec.INSTANCE, "float");
			register(InetCodec.INSTANCE, "inet");
			register(IntegerCodec.INSTANCE, "int");
			register(TimestampCodec.instance, "timestamp");
			register(UuidCodec.instance, "uuid", "timeuuid");
			register(VarintCodec.instance, "varint");
			return;
		}
		register(AdaptiveTextFormatter.INSTANCE, "ascii", "text", "varchar");
		register(LongFormatter.INSTANCE, "bigint", "counter");
		register(BlobFormatter.INSTANCE, "blob");
		register(BooleanFormatter.INSTANCE, "boolean");
		register(DecimalFormatter.INSTANCE, "decimal");
		register(DoubleFormatter.INSTANCE, "double");
		register(FloatFormatter.INSTANCE, "float");
		register(TextFormatter.INSTANCE, "inet");
		register(IntegerFormatter.INSTANCE, "int");
		register(TimestampFormatter.INSTANCE, "timestamp");
		register(PlainTextFormatter.INSTANCE, "uuid");
		register(StringValueWriter.instance, "timeuuid");
		register(DecimalValueWriter.instance, "varint");
		if (protocolVersion >= 4)
		{
			register(DateCodec.INSTANCE, "date");
			register(TimeCodec.INSTANCE, "time");
			register(ShortCodec.INSTANCE, "smallint");
			register(ByteCodec.INSTANCE, "tinyint");
			register(IntervalCodec.INSTANCE, "duration");
		}
	}

	private void register(Codec codec, String... names)
	{
		for (String name : names)
			codecs.put(name, codec);
	}

	/**
	 * Returns the codec of a type name. Collections, tuples and user types get a new codec, which
	 * reads its element types in parse; a list's elements are marked as list members.
	 *
	 * @return the codec, or null for a type the protocol version does not know
	 */
	public Codec lookup(String name)
	{
		String key = name.trim().toLowerCase();
		if (protocolVersion > 2)
		{
			switch (key)
			{
			case "list":
				Codec list = new ListFormatter(this, new BigEndianIntReader());
				list.setList(true);
				return list;
			case "set":
				return new CollectionFormatter(this, new BigEndianIntReader());
			case "map":
				return new MapFormatter(this, new BigEndianIntReader());
			case "tuple":
				return new TupleFormatter(this, new BigEndianIntReader());
			case "udt":
				return new UserTypeFormatter(this, new BigEndianIntReader());
			}
		}
		return codecs.get(key);
	}

	/**
	 * @return the SQL type descriptor of a CQL type name, or null for an unknown name
	 */
	public TypeDescriptor getType(String name)
	{
		return types.get(name.toLowerCase());
	}
}
